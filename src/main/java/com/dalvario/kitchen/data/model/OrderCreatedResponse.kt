/*
 * Result of creating an order; it has no @SerializedName, so its JSON keys must match these
 * camelCase names.
 */
package com.dalvario.kitchen.data.model

data class OrderCreatedResponse(
    val orderId: Int,
    val totalAmount: Double,
    val newPendingBalance: Double
)
