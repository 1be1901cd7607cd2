package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvario.kitchen.R
import com.dalvario.kitchen.data.SessionStore
import com.dalvario.kitchen.data.api.ApiClient
import com.dalvario.kitchen.data.model.AccountEntry
import com.dalvario.kitchen.data.model.ImportResult
import com.dalvario.kitchen.data.model.Loan
import com.dalvario.kitchen.data.model.LoginRequest
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.data.model.Option
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.Payment
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.SalaryPayment
import com.dalvario.kitchen.data.model.SpecialPrice
import com.dalvario.kitchen.data.model.Summary
import com.dalvario.kitchen.data.model.Today
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.Slip
import com.dalvario.kitchen.print.SlipLine
import com.dalvario.kitchen.ui.grid.showDate
import com.dalvario.kitchen.ui.rupees
import java.io.IOException
import java.text.Collator
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Comparator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

class KitchenViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    // Session — null until signed in.
    private val _user = MutableStateFlow<User?>(null)
    val user = _user.asStateFlow()

    /** Which server this install talks to. */
    private val _serverUrl = MutableStateFlow(ApiClient.getBaseUrl())
    val serverUrl = _serverUrl.asStateFlow()

    // Data loaded from the backend.
    private val _merchants = MutableStateFlow<List<User>>(emptyList())
    val merchants = _merchants.asStateFlow()
    private val _employees = MutableStateFlow<List<User>>(emptyList())
    val employees = _employees.asStateFlow()
    private val _items = MutableStateFlow<List<Product>>(emptyList())
    val items = _items.asStateFlow()
    private val _prices = MutableStateFlow<List<SpecialPrice>>(emptyList())
    val prices = _prices.asStateFlow()
    private val _deliveries = MutableStateFlow<List<Order>>(emptyList())
    val deliveries = _deliveries.asStateFlow()
    private val _payments = MutableStateFlow<List<Payment>>(emptyList())
    val payments = _payments.asStateFlow()
    private val _loans = MutableStateFlow<List<Loan>>(emptyList())
    val loans = _loans.asStateFlow()
    private val _salary = MutableStateFlow<List<SalaryPayment>>(emptyList())
    val salary = _salary.asStateFlow()
    private val _options = MutableStateFlow<List<Option>>(emptyList())
    val options = _options.asStateFlow()

    /** The loaded users who are admins, to whom a cash flow is addressed. */
    var admins: List<User> = emptyList()
        private set

    /** The kitchen's name, which heads the cash flow. */
    val organizationName: String get() = getApplication<Application>().getString(R.string.app_name)

    // Lifecycle + UI state.
    private val _version = MutableStateFlow(0)
    val version = _version.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded = _loaded.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError = _loadError.asStateFlow()

    private val _signingIn = MutableStateFlow(false)
    val signingIn = _signingIn.asStateFlow()

    private val _signInError = MutableStateFlow<String?>(null)
    val signInError = _signInError.asStateFlow()

    internal val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    /** The most recently generated print slip, or null. */
    private val _newSlip = MutableStateFlow<Slip?>(null)
    val newSlip = _newSlip.asStateFlow()

    /** Restore the session if one was saved, so re-opening the app does
     *  not sign out. */
    init {
        // A saved server address that fails validation is skipped, leaving ApiClient on its
        // current base URL.
        store.getServerUrl()?.takeIf(ApiClient::isValidUrl)?.let {
            ApiClient.setBaseUrl(it)
            _serverUrl.value = ApiClient.getBaseUrl()
        }
        val savedToken = store.getToken()
        val savedUser = store.getUser()
        // A session is restored only when both token and user were saved; either one alone is
        // ignored and the app starts signed out.
        if (savedToken != null && savedUser != null) {
            ApiClient.setAuthToken(savedToken)
            _user.value = savedUser
            refresh()
        }
    }

    /**
     * A getter, so ApiClient.service is read on each call rather than captured once.
     */
    internal val api get() = ApiClient.getService()

    // ── Login ────────────────────────────────────────────────────────────
    fun signIn(email: String, password: String) {
        // A second tap while a sign-in is still running is ignored.
        if (_signingIn.value) return
        viewModelScope.launch {
            _signingIn.value = true
            _signInError.value = null
            try {
                // Trim + lowercase the email before sending it.
                val res = api.login(LoginRequest(email.trim().lowercase(), password))
                // Merchant accounts are turned away here; their token is never stored, so no
                // session starts.
                if (res.user.isMerchant) {
                    _signInError.value =
                        "This app is for the kitchen's owner and staff."
                } else {
                    // Token is set and saved before the user is published, and the user before
                    // refresh(), because refresh() returns early while the user is null.
                    ApiClient.setAuthToken(res.token)
                    store.saveSignIn(res.token, res.user)
                    _user.value = res.user
                    refresh()
                }
            } catch (e: Exception) {
                _signInError.value = explain(e)
            } finally {
                _signingIn.value = false
            }
        }
    }

    /** Whether the help screen has already been seen. */
    val helpSeen: Boolean get() = store.getHelpSeen()
    fun markHelpSeen() { store.setHelpSeen(true) }

    fun signOut(reason: String? = null) {
        // Clears the saved session as well, so the next launch does not restore it; the reason, if
        // any, shows on the sign-in screen.
        store.clearSignIn()
        ApiClient.setAuthToken(null)
        _user.value = null
        _merchants.value = emptyList()
        _employees.value = emptyList()
        _items.value = emptyList()
        _prices.value = emptyList()
        _deliveries.value = emptyList()
        _payments.value = emptyList()
        _options.value = emptyList()
        _loans.value = emptyList()
        _salary.value = emptyList()
        admins = emptyList()
        _loaded.value = false
        _loadError.value = null
        _signInError.value = reason
    }

    /**
     * Set which server this install talks to. Blank (or invalid) resets to
     * the default server.
     */
    fun setServer(url: String) {
        val clean = url.trim()
        if (clean.isNotEmpty() && ApiClient.isValidUrl(clean)) {
            ApiClient.setBaseUrl(clean)
            store.setServerUrl(ApiClient.getBaseUrl())
        } else {
            // Dropping the stored address makes the next launch use the default as well.
            store.setServerUrl(null)
            ApiClient.setBaseUrl(ApiClient.URL_PRODUCTION)
        }
        _serverUrl.value = ApiClient.getBaseUrl()
        _signInError.value = null
    }

    // ── Data ─────────────────────────────────────────────────────────────
    /** Reload everything from the backend. */
    fun refresh() {
        // Does nothing while signed out.
        if (_user.value == null) return
        viewModelScope.launch {
            _loading.value = true
            try {
                reload()
                // The load error is cleared only after a full reload succeeds.
                _loadError.value = null
            } catch (e: Exception) {
                // An error that means the session has ended signs out with a message; any other
                // error is shown as a load error and the current lists stay as they are.
                if (isSignedOut(e)) signOut("Please sign in again.")
                else _loadError.value = explain(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /** Fetches the full screen dataset from the API and replaces the local caches. */
    suspend fun reload() {
        // With no user signed in, nothing is fetched and no cache, version or loaded flag changes.
        val me = _user.value ?: return
        // Admins fetch with no scope; everyone else fetches kitchen-wide (scope=all).
        val scope = if (me.isAdmin) null else "all"

        _options.value = api.getOptions().options
        _items.value = api.getProducts().products.sortedWith(byName.onProductName())
        val allUsers = api.getUsers().users.sortedWith(byName.onUserName())
        _merchants.value = allUsers.filter { it.isMerchant }
        admins = allUsers.filter { it.isAdmin }
        _employees.value = allUsers.filter { it.isEmployee }
        // Orders on the same date are ordered by id, giving a repeatable order.
        _deliveries.value = api.getOrders(scope = scope).orders
            .sortedWith(OrderDeliveryDateComparator().thenByOrderId())

        // Keep only payments whose user is a merchant.
        val merchantIds = _merchants.value.map { it.id }.toSet()
        // The merchant ids come from _merchants, so this must run after the users are fetched.
        // Otherwise every payment would be filtered out.
        _payments.value = api.getPayments(scope = scope).payments
            .filter { it.userId in merchantIds }
            .sortedWith(ReloadPaymentIdTieBreaker(PaymentDateComparator()))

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
            .sortedWith(ReloadSpecialPriceNameTieBreaker(byName.onMerchantName(), byName))
        _loans.value = api.getLoans().loans.sortedWith(ReloadLoanIdTieBreaker(LoanIssuedDateComparator()))
        _salary.value = api.getSalary().salary
            .sortedWith(ReloadSalaryPaymentIdTieBreaker(ReloadSalaryPaidOnTieBreaker(SalaryPaymentMonthComparator())))
        _version.value++
        _loaded.value = true
    }

    /** Summary for [period], bucketed by the device's offset from UTC. */
    suspend fun loadSummary(period: String): Result<Summary> =
        load { api.getSummary(period, minutesEastOfUtc()) }

    /** Today's totals. */
    suspend fun loadToday(): Result<Today> = load { api.getToday() }

    private suspend fun <T> load(fetch: suspend () -> T): Result<T> =
        try {
            Result.success(fetch())
        } catch (e: Exception) {
            // The new exception carries only the explained text as its message.
            Result.failure(Exception(explain(e)))
        }

    /**
     * Offset at the current instant, so daylight saving is taken into account. For example,
     * UTC+05:30 gives 19800 / 60 = 330, and zones west of UTC give negative values.
     */
    private fun minutesEastOfUtc(): Int =
        ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60

    fun optionsFor(list: String): List<String> =
        _options.value.filter { it.list == list }.map { it.value }

    /** The list's option matching [usual] (ignoring case), else its first option, else [usual]. */
    private fun defaultOption(list: String, usual: String): String {
        val all = optionsFor(list)
        return all.firstOrNull { it.equals(usual, ignoreCase = true) }
            ?: all.firstOrNull() ?: usual
    }

    // --------------------------------------------------------------
    // Merchants
    // --------------------------------------------------------------

    suspend fun addMerchant(cells: Map<String, String>): String? = change("Merchant added") {
        // A missing account type falls back to the merchant_type default.
        val body = cells + ("account_type" to (cells["account_type"] ?: defaultOption("merchant_type", "Shop")))
        api.createUser(body)
    }

    // --------------------------------------------------------------
    // Staff (employees): add, edit details, activate, passwords.
    // --------------------------------------------------------------

    suspend fun addEmployee(cells: Map<String, String>, email: String, password: String): String? =
        change("${cells["name"].orEmpty()} added to Staff") {
            // Map plus lets later pairs replace earlier keys, so these account_type, email and
            // password values always win over userFields.
            val body = userFields(cells) +
                ("account_type" to "employee") + ("email" to email.trim().lowercase()) +
                ("password" to password)
            api.createUser(body)
        }

    suspend fun updateUser(id: Int, changes: Map<String, String>): String? =
        change {
            api.updateUser(id, userFields(changes))
        }

    suspend fun setActive(user: User, active: Boolean): String? =
        change("${user.name} ${if (active) "activated" else "deactivated"}") {
            api.updateUser(user.id, mapOf("is_active" to if (active) 1 else 0))
        }

    suspend fun setPassword(employee: User, password: String): String? =
        change("Password changed for ${employee.name}") {
            api.setPassword(employee.id, mapOf("password" to password))
        }

    // --------------------------------------------------------------
    // Loans: give a loan and edit it.
    // --------------------------------------------------------------

    suspend fun addLoan(cells: Map<String, String>): String? {
        // Names must match exactly, and the first match wins when names repeat.
        val employee = _employees.value.firstOrNull { it.name == cells["employee"] }
            ?: return "Choose a staff member."
        // The employee name is dropped so it is not sent as a loan field.
        return giveLoan(employee, cells - "employee")
    }

    suspend fun giveLoan(employee: User, cells: Map<String, String>): String? {
        // Blank, non-numeric, zero and negative amounts are all rejected here, before change runs.
        val amount = cells["amount"]?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: return "Amount must be more than 0."
        return change("${rupees(amount)} loan given to ${employee.name}") {
            // userId and purpose are added last, so they override the same keys from cells.
            api.createLoan(fields(cells, setOf("amount")) + ("userId" to employee.id) + ("purpose" to "Loan"))
        }
    }

    /** Updates the given loan fields; an optional staff member is matched by name. */
    suspend fun updateLoan(id: Int, changes: Map<String, String>): String? {
        // A name that matches no staff member returns from updateLoan before any request is made,
        // while a missing "employee" key leaves userId out of the update.
        val employee = changes["employee"]?.let { name ->
            _employees.value.firstOrNull { it.name == name } ?: return "Choose a staff member."
        }
        return change {
            api.updateLoan(id, fields(changes - "employee", setOf("amount")) +
                (employee?.let { mapOf("userId" to it.id) } ?: emptyMap()))
        }
    }

    suspend fun repayLoan(loan: Loan, amount: Double, date: String): String? =
        change("${rupees(amount)} repayment recorded") {
            api.repayLoan(loan.id, mapOf("amount" to amount, "paymentDate" to date))
        }

    // Repay several loans for one employee at once, oldest debt first. Enter the
    // amount the employee is giving and it is split across what they owe.
    suspend fun repayLoans(employee: User, amount: Double, date: String): String? {
        // Only loans with a balance, oldest first. The id breaks ties between loans from the same
        // date, so the split is the same every time.
        val owed = _loans.value.filter { it.userId == employee.id && it.remainingDue > 0 }
            .sortedWith(RepayLoansIdTieBreaker(LoanIssuedDateComparator()))
        val totalDue = owed.sumOf { it.remainingDue }
        if (amount <= 0) return "Amount must be more than 0."
        // Allows up to 0.001 over the total so rounding in the summed balances does not reject an
        // exact payoff. Any such excess is never sent, because each portion is capped at a loan's
        // balance.
        if (amount > totalDue + 0.001) {
            return "That is more than the ${rupees(totalDue)} ${employee.name} still owes."
        }

        return change("${rupees(amount)} repayment recorded for ${employee.name}") {
            // For example, 150 against balances of 100 and 80 pays 100, then 50, and the
            // second loan keeps 30 owing.
            repayOpenLoans(amount, owed, date)
        }
    }

    fun loanOwed(employee: User): Double =
        _loans.value.filter { it.userId == employee.id }.sumOf { it.remainingDue }

    suspend fun deleteLoan(id: Int): String? =
        change("Loan deleted") { api.deleteLoan(id) }

    // Record a salary for the staff member named in the "employee" cell.
    suspend fun addSalary(cells: Map<String, String>): String? {
        val name = cells["employee"]
        val employee = _employees.value.firstOrNull { it.name == name }
            ?: return "Choose a staff member."

        // The name is dropped from the fields; the employee's id is sent instead.
        return paySalary(employee, cells - "employee")
    }

    // Pay an employee. The employee is given instead of read from the form.
    suspend fun paySalary(employee: User, cells: Map<String, String>): String? =
        change("Salary recorded for ${employee.name}") {
            // Added last, so this id replaces any "employee_id" cell.
            api.createSalary(salaryFields(cells) + mapOf("employee_id" to employee.id))
        }

    // Edit a salary row. A named employee must exist; without one the employee
    // is left unchanged.
    suspend fun updateSalary(id: Int, changes: Map<String, String>): String? {
        val name = changes["employee"]
        // An unknown name stops here, before any update is sent.
        val employee = if (name != null) {
            _employees.value.firstOrNull { it.name == name }
                ?: return "Choose a staff member."
        } else {
            null
        }

        return change {
            api.updateSalary(id, salaryFields(changes - "employee") +
                employee?.let { mapOf("employee_id" to it.id) }.orEmpty())
        }
    }

    suspend fun deleteSalary(id: Int): String? =
        change("Salary row deleted") { api.deleteSalary(id) }

    private fun salaryFields(cells: Map<String, String>): Map<String, Any> = fields(
        cells,
        numbers = setOf("salary_amount", "loan_deduction", "net_paid"),
    )

    private fun userFields(cells: Map<String, String>): Map<String, Any> =
        fields(cells, numbers = setOf("salary"), flags = setOf("is_active"))

    // Category and unit fall back to defaults when the cells leave them out.
    suspend fun addItem(cells: Map<String, String>): String? =
        change("Item added") {
            val defaults = mapOf(
                "category" to defaultOption("item_category", "General"),
                "unit" to defaultOption("item_unit", "piece"),
            )
            // The cells come second, so a given category or unit replaces the default.
            api.createProduct(itemFields(defaults + cells))
        }

    suspend fun updateItem(id: Int, changes: Map<String, String>): String? =
        change {
            api.updateProduct(id, itemFields(changes))
        }

    suspend fun addStock(item: Product, quantity: Int): String? =
        change("Added $quantity to ${item.name}") {
            api.addStock(item.id, mapOf("delta" to quantity))
        }

    suspend fun deleteItem(item: Product): String? =
        change("${item.name} deleted") { api.deleteProduct(item.id) }

    private fun itemFields(cells: Map<String, String>): Map<String, Any> =
        fields(cells, numbers = setOf("price", "stock_quantity"), flags = setOf("is_available"))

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

    suspend fun addPrice(cells: Map<String, String>): String? {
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

    suspend fun updatePrice(row: SpecialPrice, price: String): String? = setPrice(row.userId, row.productId, price)

    private suspend fun setPrice(
        merchantId: Int, productId: Int, price: String?, done: String? = null
    ): String? {
        // Blank, non-numeric or negative input is refused; 0 is accepted as a real price.
        val amount = price?.toDoubleOrNull()?.takeIf { it >= 0.0 }
            ?: return "Special price must be a number, 0 or more. To go back to the normal price, delete the row."
        return change(done) {
            api.setPrice(merchantId, mapOf("product_id" to productId, "custom_price" to amount))
        }
    }

    suspend fun deletePrice(row: SpecialPrice): String? =
        change("Special price removed") { api.deletePrice(row.userId, row.productId) }

    /**
     * Add a delivery for the chosen merchant.
     * When the new delivery shows up in the deliveries list, a printable slip is made for it.
     */
    suspend fun addDelivery(cells: Map<String, String>): String? {
        val merchant = _merchants.value.find { it.name == cells["merchant"] } ?: return "Choose a merchant."
        val item = _items.value.find { it.name == cells["item"] } ?: return "Choose an item."
        val qty = cells["quantity"]?.toIntOrNull()?.takeIf { it > 0 } ?: return "Qty must be a whole number, 1 or more."
        // A missing or unparsable rate is sent as null instead of being refused.
        val rate = cells["unitPrice"]?.toDoubleOrNull()
        // A missing or unparsable date falls back to today.
        val date = cells["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        // Set inside the change block, because change returns only the message text.
        val slipNumber = Ref.ObjectRef<Int?>()
        val problem = change {
            createDeliveryOrder(slipNumber, merchant, item, qty, rate, date)
        }
        // No slip is made unless the created order is already in the deliveries list. If the call
        // failed, slipNumber stays null and no delivery id matches it.
        val newOrder = _deliveries.value.find { it.id == slipNumber.element } ?: return problem
        _newSlip.value = slipFor(newOrder)
        return problem
    }

    fun clearNewSlip() { _newSlip.value = null }

    suspend fun updateDelivery(
        orderId: Int, itemId: Int?, changes: Map<String, String>
    ): String? {
        // Send only the fields that changed. `itemId` is the delivery's item row; without it
        // only the date and merchant can change.
        val delivery = mutableMapOf<String, Any>()
        changes["date"]?.let { delivery["deliveryDate"] = it }
        changes["merchant"]?.let {
            val merchant = _merchants.value.find { candidate -> candidate.name == it }
                ?: return "Choose a merchant."
            delivery["userId"] = merchant.id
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
            updateDeliveryOrder(delivery, orderId, itemId, line)
        }
    }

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
            number = order.id,
            date = showDate(order.deliveryDate.orEmpty()),
            merchantName = merchant?.name ?: order.userName.orEmpty(),
            merchantPhone = merchant?.phone.orEmpty(),
            lines = order.items.orEmpty().map {
                SlipLine(it.productName, it.quantity, it.unitPrice, it.subtotal)
            },
            total = order.totalAmount,
            // "Balance before" is what was due before this delivery.
            previousBalance = balance?.minus(order.totalAmount),
            totalDue = balance,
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
            number = orderId,
            date = showDate(entry.date),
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
                    price = if (qty > 0) it.amount / qty else it.amount,
                    amount = it.amount,
                )
            },
            total = rows.sumOf { it.amount },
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
                        type = "payment",
                        date = sale.day,
                        mode = payments[sale.id]?.paymentMethod,
                        amount = sale.amount,
                    ),
                )
            } else if (lines.isEmpty()) {
                // No line detail to show - keep the row rather than silently lose a sale.
                listOf(
                    AccountEntry(
                        type = "delivery",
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
                        type = "delivery",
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
            balanceDue = statement.user.pendingBalance,
            entries = entries,
        )
    }

    suspend fun addPayment(cells: Map<String, String>): String? {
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
    suspend fun updatePayment(id: Int, changes: Map<String, String>): String? {
        // A name that matches no merchant aborts the update; no name keeps the owner.
        val owner = changes["merchant"]?.let { name -> _merchants.value.firstOrNull { it.name == name } ?: return "Choose a merchant." }
        return change {
            api.updatePayment(id, fields(changes - "merchant", setOf("amount")) + (owner?.let { mapOf("userId" to it.id) } ?: emptyMap()))
        }
    }
    suspend fun deletePayment(id: Int) = change("Payment deleted") { api.deletePayment(id) }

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
            .sortedWith(NewestFirstByDay().thenBySavedDescending().thenByPaymentFirst().thenByIdDescending())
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

    /** Add an option to one of the master lists. */
    suspend fun addOption(list: String, value: String) = change { api.createOption(mapOf("list" to list, "value" to value)) }

    /** Rename an existing option (its list never changes). */
    suspend fun renameOption(option: Option, value: String) = change { api.updateOption(option.id, mapOf("value" to value)) }

    /** Delete an option from the master data. */
    suspend fun deleteOption(option: Option) = change { api.deleteOption(option.id) }

    /**
     * Move an option up/down within its list and save the new order.
     * Returns null without saving when the option or the target position is outside the list.
     */
    suspend fun moveOption(option: Option, by: Int): String? {
        // The order here is the order the options already have in _options.
        val siblings = _options.value.filter { it.list == option.list }.toMutableList()
        val index = siblings.indexOfFirst { it.id == option.id }
        val target = index + by
        if (index >= 0 && target in siblings.indices) {
            // Remove then insert shifts the items in between. For example, with [a, b, c], moving
            // c by -1 gives index 2 and target 1, so the list becomes [a, c, b].
            siblings.add(target, siblings.removeAt(index))
            return change {
                // Each sibling whose position changed is rewritten, one request each. If a request
                // fails, the ones before it stay saved and change reports the error.
                moveOption(siblings)
            }
        }
        // Nothing is sent and _message keeps its old value.
        return null
    }

    // ---- Excel import / export ----

    /**
     * Download an Excel workbook for [sheet].
     * Returns the raw .xlsx bytes on [Result].
     */
    suspend fun downloadExcel(sheet: String?): Result<ByteArray> = load {
        withContext(Dispatchers.IO) {
            // A null sheet is the whole workbook.
            downloadExcelBytes(sheet)
        }
    }

    /**
     * Upload an .xlsx import to the server; [sheet] scopes which part it imports.
     * [dryRun] = true previews without saving.
     */
    suspend fun uploadExcel(sheet: String, fileName: String, bytes: ByteArray, dryRun: Boolean): Result<ImportResult> = load {
        uploadExcelFile(fileName, bytes, sheet, dryRun)
    }

    fun clearMessage() { _message.value = null }

    /**
     * Run a change in the view model scope, reload, and update _message with [done] or the error.
     * Returns the error text, or null on success.
     */
    private suspend fun change(done: String? = null, work: suspend () -> Unit): String? = viewModelScope.async {
        try {
            work()
            // The reload runs only after all the work succeeds, and ends before this returns. A
            // failing reload is reported like a failing change.
            reload()
            _message.value = done
            null
        } catch (error: Exception) {
            if (isSignedOut(error)) signOut("Please sign in again.")
            explain(error).also { _message.value = it }
        }
    }.await()

    /** Convert string-keyed form fields to typed JSON values. */
    private fun fields(cells: Map<String, String>, numbers: Set<String> = emptySet(), flags: Set<String> = emptySet()): Map<String, Any> =
        cells.mapValues { (key, value) ->
            when (key) {
                in numbers -> value.toDoubleOrNull() ?: 0.0
                in flags -> if (value == "Yes") 1 else 0
                else -> value
            }
        }

    /** Parses a whole number as Int, otherwise as Double; null when it is neither. */
    private fun wholeOrDecimal(value: String): Number? = value.toIntOrNull() ?: value.toDoubleOrNull()

    /**
     * True when the server answered 401, i.e. the login no longer works.
     * A 403 is not this: it means the login lacks that one permission.
     */
    fun isSignedOut(error: Exception): Boolean =
        error is HttpException && error.code() == 401

    /**
     * Turn any error into a message for the user. The server's own {"error": "…"} message
     * wins when it has one; otherwise network drops, 403s, 404s and other HTTP errors
     * each get their own wording.
     */
    fun explain(error: Exception): String {
        if (error is HttpException) {
            // A body that is empty or not JSON makes JSONObject throw, which gives null. A missing
            // "error" key gives "". Both fall through to the fixed wording.
            val fromServer = runCatching {
                JSONObject(error.response()?.errorBody()?.string().orEmpty()).optString("error")
            }.getOrNull()
            return when {
                // The server's own text wins over every status code, 401 included.
                !fromServer.isNullOrBlank() -> fromServer
                error.code() == 403 -> "This login is not allowed to do that."
                error.code() == 404 -> "This server does not support that yet."
                else -> "The server had a problem (${error.code()}). Please try again."
            }
        }
        if (error is IOException)
            return "Can't reach the server. Check the internet connection and try again."
        return error.message ?: "Something went wrong. Please try again."
    }

    /** One statement line: an expense or a payment. */
    class StatementEntry(
        val day: String,
        val saved: String,
        val isPayment: Boolean,
        val id: Int,
        val amount: Double,
    )

    private companion object {
        // Alphabetical order using the default locale's collator, so accents
        // and case are compared the way people expect.
        val byName: Comparator<String> = Collator.getInstance().let { collator ->
            Comparator<String> { a, b -> collator.compare(a, b) }
        }
    }
}
