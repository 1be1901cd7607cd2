/*
 * Describes one product as read from JSON, with Gson mapping snake_case keys.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Product(
    val id: Int,
    val name: String,
    val category: String? = null,
    val unit: String? = null,
    val price: Double = 0.0,
    @SerializedName("stock_quantity") val stockQuantity: Int? = null,
    val description: String? = null,
    @SerializedName("is_available") val isAvailable: Int? = null
)
