package com.dalvario.kitchen.ui.screens

import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.OrderItem

/**
 * One row of the delivery list: an order together with one of its items. [item] may
 * be null, in which case the row id uses 0 for the item part.
 */
internal class DeliveryLine(val order: Order, val item: OrderItem?) {
    /**
     * The id joins the order id and item id, so order 7 with item 3 gives "7-3".
     */
    val id: String = "${order.id}-${item?.id ?: 0}"
    val date: String = order.deliveryDate ?: ""
}
