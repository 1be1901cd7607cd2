package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvario.kitchen.data.SessionStore
import com.dalvario.kitchen.data.api.ApiClient
import com.dalvario.kitchen.data.model.Loan
import com.dalvario.kitchen.data.model.LoginRequest
import com.dalvario.kitchen.data.model.Option
import com.dalvario.kitchen.data.model.Order
import com.dalvario.kitchen.data.model.Payment
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.SalaryPayment
import com.dalvario.kitchen.data.model.SpecialPrice
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.Slip
import java.text.Collator
import java.util.Comparator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class KitchenViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    // Session — null until signed in.
    private val _user = MutableStateFlow<User?>(null)
    val user = _user.asStateFlow()

    /** Which server this install talks to. */
    private val _serverUrl = MutableStateFlow(ApiClient.baseUrl)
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

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()


    /** The most recently generated print slip, or null. */
    private val _newSlip = MutableStateFlow<Slip?>(null)
    val newSlip = _newSlip.asStateFlow()

    /** Restore the session if one was saved, so re-opening the app does
     *  not sign out. */
    init {
        // A saved server address that fails validation is skipped, leaving ApiClient on its
        // current base URL.
        store.serverUrl?.takeIf(ApiClient::isValidUrl)?.let {
            ApiClient.baseUrl = it
            _serverUrl.value = ApiClient.baseUrl
        }
        val savedToken = store.token
        val savedUser = store.user
        // A session is restored only when both token and user were saved; either one alone is
        // ignored and the app starts signed out.
        if (savedToken != null && savedUser != null) {
            ApiClient.authToken = savedToken
            _user.value = savedUser
            refresh()
        }
    }

    /**
     * A getter, so ApiClient.service is read on each call rather than captured once.
     */
    private val api get() = ApiClient.service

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
                    ApiClient.authToken = res.token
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
    val helpSeen: Boolean get() = store.helpSeen
    fun markHelpSeen() { store.helpSeen = true }

    fun signOut(reason: String? = null) {
        // Clears the saved session as well, so the next launch does not restore it; the reason, if
        // any, shows on the sign-in screen.
        store.clearSignIn()
        ApiClient.authToken = null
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
            ApiClient.baseUrl = clean
            store.serverUrl = ApiClient.baseUrl
        } else {
            // Dropping the stored address makes the next launch use the default as well.
            store.serverUrl = null
            ApiClient.baseUrl = "https://kitchen-server.example/api/"
        }
        _serverUrl.value = ApiClient.baseUrl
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

    private companion object {
        // Alphabetical order using the default locale's collator, so accents
        // and case are compared the way people expect.
        val byName: Comparator<String> = Collator.getInstance().let { collator ->
            Comparator<String> { a, b -> collator.compare(a, b) }
        }
    }
}
