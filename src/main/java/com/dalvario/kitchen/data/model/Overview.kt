/*
 * Holds three money totals read from JSON, with Gson mapping the snake_case keys.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Overview(
    @SerializedName("sent_value") val sentValue: Double = 0.0,
    val collected: Double = 0.0,
    @SerializedName("total_due") val totalDue: Double = 0.0
)
