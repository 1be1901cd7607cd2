/*
 * Adds an ascending order-id tie-break to an order comparator, used only when the receiver returns
 * zero.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Order

fun Comparator<Order>.thenByOrderId(): Comparator<Order> {
    return object : Comparator<Order> {
        override fun compare(a: Order, b: Order): Int {
            val primaryComparison = this@thenByOrderId.compare(a, b)
            if (primaryComparison != 0) return primaryComparison
            // The arguments are in natural order, so the lower id sorts first.
            return compareValues(a.id, b.id)
        }
    }
}
