package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.Payment
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.rupees
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class KitchenViewModel(application: Application) : AndroidViewModel(application) {
    private val _deliveries = MutableStateFlow<List<Order>>(emptyList())

    private val _payments = MutableStateFlow<List<Payment>>(emptyList())
    val payments: StateFlow<List<Payment>> = _payments.asStateFlow()
    private val _merchants = MutableStateFlow<List<User>>(emptyList())

    suspend fun addPayment(cells: Map<String, String>): String {
        // The first merchant with a matching name is used.
        val merchant = _merchants.value.firstOrNull { it.name == cells["merchant"] } ?: return "Choose a merchant."
        val amount = cells["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return "Amount must be more than 0."
        return change("${rupees(amount)} received from ${merchant.name}") {
            api.createPayment(
                fields(cells - "merchant", setOf("amount")) +
                    mapOf(
                        "userId" to merchant.id,
                        "notes" to (cells["notes"] ?: ""),
                        "paymentDate" to (cells["paymentDate"] ?: LocalDate.now().toString()),
                        "paymentMethod" to (cells["paymentMethod"] ?: optionsFor("payment_mode").firstOrNull() ?: "Cash"),
                        "paymentType" to "partial_settlement"
                    )
            )
        }
    }
    suspend fun updatePayment(id: Int, changes: Map<String, String>): String {
        // A name that matches no merchant aborts the update; no name keeps the owner.
        val owner = changes["merchant"]?.let { name -> _merchants.value.firstOrNull { it.name == name } ?: return "Choose a merchant." }
        return change {
            api.updatePayment(id, fields(changes - "merchant", setOf("amount")) + (owner?.let { mapOf("userId" to it.id) } ?: emptyMap()))
        }
    }
    suspend fun deletePayment(id: Int) = change("Payment deleted") { api.deletePayment(id) }

    private class StatementEntry(
        val day: String,
        val saved: String,
        val isPayment: Boolean,
        val id: Int,
        val amount: Double
    )

    /**
     * Reads a UTC stamp with a space or T separator as the device-local date; if parsing fails,
     * the first ten characters are used.
     */
    private fun localDay(utc: String?): String = runCatching {
        LocalDateTime.parse(utc.orEmpty().replace(' ', 'T'))
            .atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDate()
            .toString()
    }.getOrDefault(utc.orEmpty().take(10))

    /**
     * Sorted by day, then save time; on a tie a payment comes before an order, then the higher id.
     * An order's day falls back to the cached delivery date, then its local creation day.
     */
    private fun newestFirst(orders: Collection<Order>, payments: Collection<Payment>): List<StatementEntry> {
        val deliveries = _deliveries.value.associate { it.id to it.deliveryDate }
        return (orders.map { StatementEntry(it.deliveryDate ?: deliveries[it.id] ?: localDay(it.createdAt), it.createdAt.orEmpty(), false, it.id, it.totalAmount) } +
            payments.map { StatementEntry((it.paymentDate ?: "").take(10), it.createdAt.orEmpty(), true, it.id, it.amount) })
            .sortedWith(compareByDescending<StatementEntry> { it.day }.thenByDescending { it.saved }.thenByDescending { it.isPayment }.thenByDescending { it.id })
    }

    // Walks back from the current balance through newer entries to the balance right after the given order.
    private suspend fun dueAfter(merchant: User, orderId: Int): Double? {
        // If the fetch fails, the cached deliveries and payments for this merchant are used
        // instead.
        val statement = runCatching { api.getStatement(merchant.id) }.getOrNull()
        // Only completed orders, or ones with no status, count toward the balance.
        val orders = statement?.orders?.filter { it.status == null || it.status == "completed" }
            ?: _deliveries.value.filter { it.userId == merchant.id }
        val payments = statement?.payments ?: _payments.value.filter { it.userId == merchant.id }
        var due = statement?.user?.pendingBalance ?: merchant.pendingBalance
        // Entries are undone newest first: undoing a payment raises the due and undoing an order
        // lowers it, so the value on reaching the order is the balance just after it.
        newestFirst(orders, payments).forEach { entry ->
            if (!entry.isPayment && entry.id == orderId) return due
            due += if (entry.isPayment) entry.amount else -entry.amount
        }
        // The order is not in the statement, so no balance can be given.
        return null
    }

}
