package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.AccountEntry
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.Slip
import com.dalvario.kitchen.print.SlipLine
import com.dalvario.kitchen.ui.grid.showDate
import kotlinx.coroutines.flow.MutableStateFlow

class KitchenViewModel(application: Application) : AndroidViewModel(application) {
    private val _merchants = MutableStateFlow<List<User>>(emptyList())

    private val _deliveries = MutableStateFlow<List<Order>>(emptyList())

    suspend fun deleteDeliveryLine(orderId: Int, itemId: Int) =
        change("Delivery row deleted") { api.deleteOrderItem(orderId, itemId) }

    suspend fun deleteDelivery(orderId: Int) =
        change("Delivery deleted") { api.deleteOrder(orderId) }

    /**
     * A slip for a delivery, with the merchant looked up in the list we already hold. The running
     * balance comes from [dueAfter].
     */
    suspend fun slipFor(order: Order): Slip {
        val merchant = _merchants.value.find { it.id == order.userId }
        // Null when the merchant is not in the held list, and then both balances on the slip are
        // null.
        val balance = merchant?.let { dueAfter(it, order.id) }
        return Slip(
            orderId = order.id,
            date = order.deliveryDate.orEmpty().showDate(),
            merchantName = merchant?.name ?: order.userName.orEmpty(),
            merchantPhone = merchant?.phone.orEmpty(),
            lines = order.items.orEmpty().map {
                SlipLine(it.productName, it.quantity, it.unitPrice, it.subtotal)
            },
            deliveryTotal = order.totalAmount,
            // "Balance before" is what was due before this delivery.
            previousBalance = balance?.minus(order.totalAmount),
            newBalance = balance,
        )
    }

    /**
     * A delivery from the statement, used when the order is not in the live list. The balances
     * are left at their defaults.
     */
    suspend fun slipFor(account: MerchantAccount, entry: AccountEntry): Slip? {
        // Only delivery rows carry an order id, so a payment row gives no slip and returns null.
        val orderId = entry.orderId ?: return null
        // Prefer the live order because that path can work out running balances, which this
        // fallback cannot.
        _deliveries.value.find { it.id == orderId }?.let { return slipFor(it) }

        val rows = account.entries.filter { it.orderId == orderId }
        return Slip(
            orderId = orderId,
            date = entry.date.showDate(),
            merchantName = account.merchant.name,
            merchantPhone = account.merchant.phone.orEmpty(),
            // The statement flattens an order into one row per line, so recover the lines.
            lines = rows.filter { it.item != null }.map {
                // A row with no quantity counts as one unit. toInt() truncates, so 2.5 prints as
                // 2.
                val qty = it.quantity ?: 1.0
                SlipLine(
                    name = it.item.orEmpty(),
                    quantity = qty.toInt(),
                    unitPrice = if (qty > 0) it.amount / qty else it.amount,
                    subtotal = it.amount,
                )
            },
            deliveryTotal = rows.sumOf { it.amount },
        )
    }

    /** A merchant's running ledger. */
    suspend fun loadStatement(merchant: User): Result<MerchantAccount> = load {
        val statement = api.getStatement(merchant.id)

        // Only orders with no status or "completed" reach the ledger. If two orders share an id,
        // the later one wins.
        val orders = statement.orders
            .filter { it.status == null || it.status == "completed" }
            .associateBy { it.id }
        val payments = statement.payments.associateBy { it.id }

        val entries = newestFirst(orders.values, payments.values).flatMap { sale ->
            val lines = orders[sale.id]?.items.orEmpty()
            if (sale.isPayment) {
                listOf(
                    AccountEntry(
                        kind = "payment",
                        date = sale.day,
                        method = payments[sale.id]?.paymentMethod,
                        amount = sale.amount,
                    ),
                )
            } else if (lines.isEmpty()) {
                // No line detail to show - keep the row rather than silently lose a sale.
                listOf(
                    AccountEntry(
                        kind = "delivery",
                        date = sale.day,
                        orderId = sale.id,
                        amount = sale.amount,
                    ),
                )
            } else {
                // One entry per product line, each carrying that line's subtotal rather than the
                // order total.
                lines.map {
                    AccountEntry(
                        kind = "delivery",
                        date = sale.day,
                        orderId = sale.id,
                        item = it.productName,
                        quantity = it.quantity.toDouble(),
                        amount = it.subtotal,
                    )
                }
            }
        }

        MerchantAccount(
            merchant = statement.user,
            balance = statement.user.pendingBalance,
            entries = entries,
        )
    }

    /** Raw rows stamped by date, for ordering only. */
    private class StatementEntry(
        val day: String,
        val saved: String,
        val isPayment: Boolean,
        val id: Int,
        val amount: Double,
    )
}
