/*
 * Describes one day: its date and weekday, a weeks-of-history count, and lists of cook, collect
 * and low-stock entries, each defaulting to empty.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Today(
    val date: String = "",
    val weekday: String = "",
    @SerializedName("weeks_of_history") val weeksOfHistory: Int = 0,
    val cook: List<TodayCook> = emptyList(),
    val collect: List<TodayCollect> = emptyList(),
    @SerializedName("low_stock") val lowStock: List<TodayLow> = emptyList()
)
