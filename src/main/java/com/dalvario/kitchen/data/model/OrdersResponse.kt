/*
 * Wraps the list of orders under the JSON key "orders".
 */
package com.dalvario.kitchen.data.model

data class OrdersResponse(
    val orders: List<Order>
)
