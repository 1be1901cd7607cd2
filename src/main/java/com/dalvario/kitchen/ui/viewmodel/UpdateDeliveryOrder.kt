/*
 * Sends up to two updates in order: order-level fields first, then one line item's fields. Each
 * call is skipped when its map is empty or no item id is given.
 */
package com.dalvario.kitchen.ui.viewmodel

suspend fun KitchenViewModel.updateDeliveryOrder(
    delivery: Map<String, @JvmSuppressWildcards Any>,
    orderId: Int,
    orderItemId: Int?,
    line: Map<String, @JvmSuppressWildcards Any>,
) {
    if (delivery.isNotEmpty()) {
        api.updateOrder(orderId, delivery)
    }
    if (orderItemId != null && line.isNotEmpty()) {
        api.updateOrderItem(orderId, orderItemId, line)
    }
}
