/*
 * Pairs a user and a product with a base price and a custom price; Gson maps the snake_case JSON
 * keys onto the camelCase fields.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class SpecialPrice(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("merchant_name") val merchantName: String = "",
    @SerializedName("product_id") val productId: Int,
    @SerializedName("product_name") val productName: String = "",
    val price: Double = 0.0,
    @SerializedName("custom_price") val customPrice: Double = 0.0
)
