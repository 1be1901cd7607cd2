package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.Option
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.rupees
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt: part 3 of 8 of the KitchenViewModel class. It holds the
// loan, staff and merchant actions, their helpers, and the option lookups.
// Members used here but declared in other parts:
//   private val byName: Comparator<String>
//   val api: DalvarioApiService
//   private fun userFields(cells: Map<String, String>): Map<String, Any>
//   private suspend fun change(done: String (has a default), work: suspend () -> Unit): String
//   private fun fields(map: Map<String, String>, set: Set<String>, set1: Set<String> (has a default)): Map<String, Any>
//   fun explain(e: Exception): String
class KitchenViewModel(application: Application) : AndroidViewModel(application) {
    private val _employees = MutableStateFlow<List<User>>(emptyList())
    private val _options = MutableStateFlow<List<Option>>(emptyList())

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

    suspend fun addMerchant(cells: Map<String, String>): String = change("Merchant added") {
        // A missing account type falls back to the merchant_type default.
        val body = cells + ("account_type" to (cells["account_type"] ?: defaultOption("merchant_type", "Shop")))
        api.createUser(body)
    }

    // --------------------------------------------------------------
    // Staff (employees): add, edit details, activate, passwords.
    // --------------------------------------------------------------

    suspend fun addEmployee(cells: Map<String, String>, email: String, password: String): String =
        change("${cells["name"].orEmpty()} added to Staff") {
            // Map plus lets later pairs replace earlier keys, so these account_type, email and
            // password values always win over userFields.
            val body = userFields(cells) +
                ("account_type" to "employee") + ("email" to email.trim().lowercase()) +
                ("password" to password)
            api.createUser(body)
        }

    suspend fun updateUser(id: Int, changes: Map<String, String>): String =
        change {
            api.updateUser(id, userFields(changes))
        }

    suspend fun setActive(user: User, active: Boolean): String =
        change("${user.name} ${if (active) "activated" else "deactivated"}") {
            api.updateUser(user.id, mapOf("is_active" to if (active) 1 else 0))
        }

    suspend fun setPassword(employee: User, password: String): String =
        change("Password changed for ${employee.name}") {
            api.setPassword(employee.id, mapOf("password" to password))
        }

    // --------------------------------------------------------------
    // Loans: give a loan and edit it.
    // --------------------------------------------------------------

    suspend fun addLoan(cells: Map<String, String>): String {
        // Names must match exactly, and the first match wins when names repeat.
        val employee = _employees.value.firstOrNull { it.name == cells["employee"] }
            ?: return "Choose a staff member."
        // The employee name is dropped so it is not sent as a loan field.
        return giveLoan(employee, cells - "employee")
    }

    suspend fun giveLoan(employee: User, cells: Map<String, String>): String {
        // Blank, non-numeric, zero and negative amounts are all rejected here, before change runs.
        val amount = cells["amount"]?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: return "Amount must be more than 0."
        return change("${rupees(amount)} loan given to ${employee.name}") {
            // userId and purpose are added last, so they override the same keys from cells.
            api.createLoan(fields(cells, setOf("amount")) + ("userId" to employee.id) + ("purpose" to "Loan"))
        }
    }

    /** Updates the given loan fields; an optional staff member is matched by name. */
    suspend fun updateLoan(id: Int, changes: Map<String, String>): String {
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

}
