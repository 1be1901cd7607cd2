/*
 * Records one skipped import row with its reason.
 */
package com.dalvario.kitchen.data.model

data class ImportSkipped(
    val row: Int = 0,
    val reason: String = "",
)
