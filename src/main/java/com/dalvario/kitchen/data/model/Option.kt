/*
 * One option value within a named list, ordered by sortOrder, which defaults to 0.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Option(
    val id: Int, val list: String, val value: String,
    @SerializedName("sort_order") val sortOrder: Int = 0
)
