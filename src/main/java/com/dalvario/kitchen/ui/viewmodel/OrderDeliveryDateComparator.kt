/*
 * Sorts orders ascending by the first ten characters of deliveryDate, and a null date counts as
 * empty text.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Order

class OrderDeliveryDateComparator : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.deliveryDate.orEmpty().take(10), b.deliveryDate.orEmpty().take(10))
    }
}
