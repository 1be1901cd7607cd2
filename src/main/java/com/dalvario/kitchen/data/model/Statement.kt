/*
 * Groups one user with their orders and payments, both lists defaulting to empty.
 */
package com.dalvario.kitchen.data.model

data class Statement(
    val user: User,
    val orders: List<Order> = emptyList(),
    val payments: List<Payment> = emptyList()
)
