package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.CreateDispatchRequest
import com.dalvario.kitchen.data.model.OrderItemRequest
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.SpecialPrice
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.Slip
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class KitchenViewModel(application: Application) : AndroidViewModel(application) {

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()
    private val _merchants = MutableStateFlow<List<User>>(emptyList())
    private val _items = MutableStateFlow<List<Product>>(emptyList())
    private val _prices = MutableStateFlow<List<SpecialPrice>>(emptyList())
    private val _deliveries = MutableStateFlow<List<Order>>(emptyList())
    private val _newSlip = MutableStateFlow<Slip?>(null)

    /** A merchant's rate for an item: their special price if they have one, else the normal rate. */
    fun rateFor(merchant: User, item: Product): Double =
        _prices.value.firstOrNull { it.userId == merchant.id && it.productId == item.id }?.customPrice
            ?: item.price

    /** Load merchant's special rates, unless the signed-in user is an admin. */
    suspend fun loadPricesOf(merchant: User): Boolean {
        // Admins skip loading entirely; true still means nothing went wrong.
        if (_user.value?.isAdmin == true) return true
        val pricing = runCatching { api.getMerchantPrices(merchant.id).pricing }.getOrNull() ?: return false
        // Replace this merchant's old rates with the ones just loaded; rows without a custom price are skipped.
        val known = _prices.value.filter { it.userId != merchant.id } + pricing.mapNotNull { p ->
            p.customPrice?.let { SpecialPrice(merchant.id, merchant.name, p.productId, customPrice = it) }
        }
        _prices.value = known
        return true
    }

    suspend fun addPrice(cells: Map<String, String>): String {
        // Merchants are matched by name, and the first match wins.
        val merchant = _merchants.value.find { it.name == cells["merchant"] } ?: return "Choose a merchant."
        val item = _items.value.find { it.name == cells["item"] } ?: return "Choose an item."
        // Looks only at rates already loaded here, so it relies on loadPricesOf having run for
        // this merchant.
        if (_prices.value.any { it.userId == merchant.id && it.productId == item.id }) {
            return "${merchant.name} already has a special price for ${item.name}. Change it in that row."
        }
        return setPrice(merchant.id, item.id, cells["custom_price"], "Special price added for ${merchant.name}")
    }

    suspend fun updatePrice(row: SpecialPrice, price: String): String = setPrice(row.userId, row.productId, price)

    private suspend fun setPrice(
        merchantId: Int, productId: Int, price: String?, done: String? = null
    ): String {
        // Blank, non-numeric or negative input is refused; 0 is accepted as a real price.
        val amount = price?.toDoubleOrNull()?.takeIf { it >= 0.0 }
            ?: return "Special price must be a number, 0 or more. To go back to the normal price, delete the row."
        return change(done) {
            api.setPrice(merchantId, mapOf("product_id" to productId, "custom_price" to amount))
        }
    }

    suspend fun deletePrice(row: SpecialPrice): String =
        change("Special price removed") { api.deletePrice(row.userId, row.productId) }

    /**
     * Add a delivery for the chosen merchant.
     * When the new delivery shows up in the deliveries list, a printable slip is made for it.
     */
    suspend fun addDelivery(cells: Map<String, String>): String {
        val merchant = _merchants.value.find { it.name == cells["merchant"] } ?: return "Choose a merchant."
        val item = _items.value.find { it.name == cells["item"] } ?: return "Choose an item."
        val qty = cells["quantity"]?.toIntOrNull()?.takeIf { it > 0 } ?: return "Qty must be a whole number, 1 or more."
        // A missing or unparsable rate is sent as null instead of being refused.
        val rate = cells["unitPrice"]?.toDoubleOrNull()
        // A missing or unparsable date falls back to today.
        val date = cells["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        // Set inside the change block, because change returns only the message text.
        var slipNumber: Int? = null
        val problem = change {
            val created = api.createDispatchTo(merchant.id, CreateDispatchRequest(
                deliveryDate = date.toString(),
                items = listOf(OrderItemRequest(item.id, qty, rate)),
            ))
            slipNumber = created.orderId
        }
        // No slip is made unless the created order is already in the deliveries list. If the call
        // failed, slipNumber stays null and no delivery id matches it.
        val newOrder = _deliveries.value.find { it.id == slipNumber } ?: return problem
        _newSlip.value = slipFor(newOrder)
        return problem
    }

    fun clearNewSlip() { _newSlip.value = null }

    suspend fun updateDelivery(
        orderId: Int, itemId: Int?, changes: Map<String, String>
    ): String {
        // Send only the fields that changed. `itemId` is the delivery's item row; without it
        // only the date and merchant can change.
        val page = mutableMapOf<String, Any>()
        changes["date"]?.let { page["deliveryDate"] = it }
        changes["merchant"]?.let {
            val merchant = _merchants.value.find { candidate -> candidate.name == it }
                ?: return "Choose a merchant."
            page["userId"] = merchant.id
        }
        val line = mutableMapOf<String, Any>()
        changes["item"]?.let {
            val item = _items.value.find { candidate -> candidate.name == it }
                ?: return "Choose an item."
            line["productId"] = item.id
        }
        changes["quantity"]?.let {
            line["quantity"] = wholeOrDecimal(it) ?: return "Qty must be a number."
        }
        changes["unitPrice"]?.let {
            line["unitPrice"] = it.toDoubleOrNull() ?: return "Rate must be a number."
        }
        // Checked before any call, so an edit that touches the item row without an itemId sends
        // nothing at all, not even the date or merchant part.
        if (line.isNotEmpty() && itemId == null) {
            return "This old delivery has no item to change. Delete it and add it again."
        }
        return change {
            // The date and merchant go first, then the item row, as two separate calls.
            if (page.isNotEmpty()) api.updateDelivery(orderId, page)
            // itemId cannot be null here, since the check above returned early in that case.
            if (line.isNotEmpty()) api.updateDeliveryLine(itemId!!, line)
        }
    }

}
