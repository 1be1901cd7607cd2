/*
 * Pairs a product id with an optional custom price, read from snake_case JSON keys.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class MerchantPrice(
    @SerializedName("product_id") val productId: Int,
    @SerializedName("custom_price") val customPrice: Double? = null
)
