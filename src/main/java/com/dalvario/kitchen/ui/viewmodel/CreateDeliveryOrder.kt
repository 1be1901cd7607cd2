/*
 * Builds a one-line order for the merchant and product, marked delivered on the given day, sends
 * it through the API and passes the new order id back through the ref holder.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.User
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/** Creates a delivered order for the item and stores the new order id in [slipNumber]. */
suspend fun KitchenViewModel.createDeliveryOrder(
    slipNumber: Ref.ObjectRef<Int?>,
    merchant: User,
    item: Product,
    quantity: Int,
    rate: Double?,
    date: LocalDate,
) {
    // unitPrice is added only when a rate is given, so a null rate sends just productId and
    // quantity.
    val line = mapOf("productId" to item.id, "quantity" to quantity) +
        (rate?.let { mapOf("unitPrice" to it) } ?: emptyMap())
    slipNumber.element = api.createOrder(
        mapOf(
            "userId" to merchant.id,
            "items" to listOf(line),
            "deliveryDate" to date.toString(),
            "deliveryStatus" to "delivered",
        ),
    ).orderId
}
