package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.MutableState
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/**
 * busy is cleared only after onSave returns; a null message also clears any earlier error.
 */
private suspend fun submitLogin(email: MutableState<String>, password: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>, onSave: suspend (String, String) -> String?) {
    val msg = onSave(email.value, password.value)

    error.value = msg
    busy.value = false
}

/**
 * Sets the row as the user being paid; this and the next three helpers always return null.
 */
private suspend fun payingSalaryLookup(row: User, payingSalary: MutableState<User?>): String? {
    val msg = null

    payingSalary.value = row
    return msg
}

private suspend fun givingLoanLookup(row: User, givingLoan: MutableState<User?>): String? {
    val msg = null

    givingLoan.value = row
    return msg
}

private suspend fun repayingLookup(row: User, repaying: MutableState<User?>): String? {
    val msg = null

    repaying.value = row
    return msg
}

private suspend fun passwordForLookup(row: User, passwordFor: MutableState<User?>): String? {
    val msg = null

    passwordFor.value = row
    return msg
}

/**
 * is_active is sent as the string "No" or "Yes", not a boolean.
 */
private suspend fun deactivateUser(vm: KitchenViewModel, row: User): String? = vm.updateUser(row.id, mapOf("is_active" to "No"))

private suspend fun activateUser(vm: KitchenViewModel, row: User): String? = vm.updateUser(row.id, mapOf("is_active" to "Yes"))
