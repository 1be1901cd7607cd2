/*
 * Describes one import failure by its row, column and message.
 */
package com.dalvario.kitchen.data.model

data class ImportError(
    val row: Int = 0,
    val column: String = "",
    val message: String = "",
)
