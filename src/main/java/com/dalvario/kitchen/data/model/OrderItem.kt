/*
 * One order line with its product name, quantity (default 1) and unit price; subtotal is stored as
 * received, not computed from quantity and unit price.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class OrderItem(
    val id: Int = 0,
    @SerializedName("product_name") val productName: String,
    val quantity: Int = 1,
    @SerializedName("unit_price") val unitPrice: Double = 0.0,
    val subtotal: Double = 0.0
)
