/*
 * Holds one Gson-parsed row giving a product's stock, the amount sent per day and the days left,
 * all as Doubles; unit may be null.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class TodayLow(
    @SerializedName("product_id")   val productId: Int = 0,
    val name: String = "",
    val unit: String? = null,
    @SerializedName("in_stock")     val inStock: Double = 0.0,
    @SerializedName("sent_per_day") val sentPerDay: Double = 0.0,
    @SerializedName("days_left")    val daysLeft: Double = 0.0
)
