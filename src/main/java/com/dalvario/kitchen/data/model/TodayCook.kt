/*
 * Holds one Gson-parsed row giving a product's usual quantity, current stock and amount to make,
 * with snake_case JSON keys mapped through SerializedName.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class TodayCook(
    @SerializedName("product_id")   val productId: Int = 0,
    val name: String = "",
    val unit: String? = null,
    @SerializedName("usual_qty")    val usualQty: Double = 0.0,
    @SerializedName("in_stock")     val inStock: Double = 0.0,
    @SerializedName("to_make")      val toMake: Double = 0.0
)
