package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.Loan
import com.dalvario.kitchen.data.model.Option
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.Payment
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.SalaryPayment
import com.dalvario.kitchen.data.model.SpecialPrice
import com.dalvario.kitchen.data.model.Summary
import com.dalvario.kitchen.data.model.Today
import com.dalvario.kitchen.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class KitchenViewModel(app: Application) : AndroidViewModel(app) {

    private val _user = MutableStateFlow<User?>(null)
    private val _merchants = MutableStateFlow<List<User>>(emptyList())
    private val _employees = MutableStateFlow<List<User>>(emptyList())
    private val _items = MutableStateFlow<List<Product>>(emptyList())
    private val _prices = MutableStateFlow<List<SpecialPrice>>(emptyList())
    private val _deliveries = MutableStateFlow<List<Order>>(emptyList())
    private val _payments = MutableStateFlow<List<Payment>>(emptyList())
    private val _loans = MutableStateFlow<List<Loan>>(emptyList())
    val loans: StateFlow<List<Loan>> = _loans.asStateFlow()
    private val _salary = MutableStateFlow<List<SalaryPayment>>(emptyList())
    private val _options = MutableStateFlow<List<Option>>(emptyList())
    private val _version = MutableStateFlow(0)
    private val _loaded = MutableStateFlow(false)

    companion object {
        // Names compare case-insensitively, so "apple" sorts before "Banana".
        private val byName = compareBy<String> { it.lowercase() }
    }

    /** Fetches the full screen dataset from the API and replaces the local caches. */
    suspend fun reload() {
        // With no user signed in, nothing is fetched and no cache, version or loaded flag changes.
        val me = _user.value ?: return
        // Admins fetch with no scope; everyone else fetches kitchen-wide (scope=all).
        val scope = if (me.isAdmin) null else "all"

        _options.value = api.getOptions().options
        _items.value = api.getProducts().products.sortedWith(compareBy(byName) { it.name })
        val allUsers = api.getUsers().users.sortedWith(compareBy(byName) { it.name })
        _merchants.value = allUsers.filter { it.isMerchant }
        _employees.value = allUsers.filter { it.isEmployee }
        // Orders on the same date are ordered by id, giving a repeatable order.
        _deliveries.value = api.getOrders(scope = scope).orders
            .sortedWith(compareBy<Order> { it.date }.thenBy { it.id })

        // Keep only payments whose user is a merchant.
        val merchantIds = _merchants.value.map { it.id }.toSet()
        // The merchant ids come from _merchants, so this must run after the users are fetched.
        // Otherwise every payment would be filtered out.
        _payments.value = api.getPayments(scope = scope).payments
            .filter { it.userId in merchantIds }
            .sortedWith(compareBy<Payment> { it.date }.thenBy { it.id })

        // Non-admins return here, so prices, loans and salary are never fetched for them and keep
        // whatever they already held.
        if (!me.isAdmin) {
            // Version is bumped only after every list for this role is assigned, so observers
            // keyed on it see a complete set.
            _version.value++
            _loaded.value = true
            return
        }
        _prices.value = api.getPrices().pricing
            .sortedWith(compareBy<SpecialPrice, String>(byName) { it.name }.thenBy(byName) { it.userName })
        _loans.value = api.getLoans().loans.sortedWith(compareBy<Loan> { it.date }.thenBy { it.id })
        _salary.value = api.getSalary().salary
            .sortedWith(compareBy<SalaryPayment> { it.date }.thenBy { it.userId }.thenBy { it.id })
        _version.value++
        _loaded.value = true
    }

    /** Summary for [period], bucketed by the device's offset from UTC. */
    suspend fun loadSummary(period: String): Result<Summary> =
        load { api.getSummary(period, minutesEastOfUtc()) }

    /** Today's totals. */
    suspend fun loadToday(): Result<Today> = load { api.getToday() }
}
