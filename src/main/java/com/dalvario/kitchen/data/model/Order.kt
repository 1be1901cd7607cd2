/*
 * An order with its snake_case JSON keys mapped through @SerializedName. Only id and totalAmount
 * are non-null; the user fields, status, dates and items may be null. createdAt and deliveryDate
 * are kept as raw strings and are not parsed here.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Order(
    val id: Int,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("total_amount") val totalAmount: Double = 0.0,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("delivery_date") val deliveryDate: String? = null,
    val items: List<OrderItem>? = null
)
