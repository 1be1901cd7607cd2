/*
 * Shows the staff list as an editable grid and runs the dialogs that its row menu and new-line
 * flow open. Edits are checked, then sent to the view model. Adding a line suspends DataGrid's
 * onAdd on a CompletableDeferred until the login dialog completes it. Each dialog is shown while
 * its nullable state holds a worker and is closed by setting that state back to null. LoginDialog
 * runs a suspend onSave and shows whatever error it returns. The private helpers at the end set
 * the same kind of dialog state or write is_active through updateUser.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Staff — a spreadsheet of everyone on the team, where a manager can add a
 * worker, correct details, or deactivate them.
 *
 * A new line's login is made in a dialog: the typed cells, held as a draft,
 * are handed to the login dialog and only added with a password that was
 * actually set. Without one, the line is not added.
 */
@Composable
fun StaffSheet(vm: KitchenViewModel) {
    // Both flows are collected as Compose state, so a change in either list recomposes the grid;
    // options also feed the Designation dropdown.
    val employees by vm.employees.collectAsState()
    val options by vm.options.collectAsState()

    // Dialogs raised from the menu, each holding the worker it concerns.
    var passwordFor by remember { mutableStateOf<User?>(null) }
    var payingSalary by remember { mutableStateOf<User?>(null) }
    var givingLoan by remember { mutableStateOf<User?>(null) }
    var repaying by remember { mutableStateOf<User?>(null) }

    // A blank line held while its login is made: confirmed cells with no
    // password yet. Completing the deferred returns the error to show.
    var newLogin by remember {
        // The map holds the confirmed cells by column key, such as "name" and "email"; the
        // deferred is what onAdd suspends on. Null means no login dialog is open.
        mutableStateOf<Pair<Map<String, String>, CompletableDeferred<String?>>?>(null)
    }

    // Each column's first argument is the key that appears in the maps passed to onEdit and onAdd,
    // so the checks below and the vm calls depend on these exact keys.
    val columns = listOf<GridColumn<User>>(
        GridColumn("name", "Name", CellType.Text, width = 132.dp, value = { it.name }),
        GridColumn(
            "job_title", "Designation", CellType.Dropdown, width = 140.dp,
            value = { it.jobTitle ?: "" },
            options = { options.filter { o -> o.list == "employee_role" }.map { o -> o.value } },
        ),
        GridColumn("phone", "Phone", CellType.Text, width = 130.dp, value = { it.phone ?: "" }),
        GridColumn("salary", "Salary", CellType.Money, width = 100.dp, value = { plain(it.salary) }),
        GridColumn(
            "loan_balance", "Loan balance", CellType.ReadOnly, width = 120.dp, money = true,
            value = { plain(it.loanBalance ?: 0.0) },
        ),
        GridColumn("email", "Login email", CellType.Text, width = 210.dp, value = { it.email ?: "" }),
        GridColumn("joining_date", "Joining date", CellType.Date, width = 120.dp, value = { it.joiningDate ?: "" }),
        GridColumn("address", "Address", CellType.Text, width = 200.dp, value = { it.address ?: "" }),
        GridColumn("bank_account_name", "Account holder", CellType.Text, width = 150.dp, value = { it.bankAccountName ?: "" }),
        GridColumn("bank_account_number", "Account number", CellType.Text, width = 150.dp, value = { it.bankAccountNumber ?: "" }),
        GridColumn("bank_ifsc", "IFSC", CellType.Text, width = 120.dp, value = { it.bankIfsc ?: "" }),
        GridColumn("bank_name", "Bank", CellType.Text, width = 130.dp, value = { it.bankName ?: "" }),
        GridColumn("upi_id", "UPI ID", CellType.Text, width = 150.dp, value = { it.upiId ?: "" }),
        GridColumn("is_active", "Active", CellType.Bool, width = 80.dp, value = { yesNo(it.active) }),
    )

    // Each callback returns a message to show, or null when the change went through; onAdd's
    // result is whatever its gate is completed with.
    DataGrid(
        rows = employees,
        rowId = { it.id },
        columns = columns,
        onEdit = { row, changes ->
            // A blank name or email is refused before it can be written.
            when {
                // Only a key present in changes is checked. When name was not edited the lookup is
                // null, null == true is false, and the edit goes on to updateUser; only an empty
                // value is refused here.
                changes["name"]?.isEmpty() == true -> "A staff member needs a name."
                changes["email"]?.isEmpty() == true -> "The login email cannot be empty."
                else -> vm.updateUser(row.id, changes)
            }
        },
        onAdd = { cells ->
            val gate = CompletableDeferred<String?>()
            newLogin = cells to gate
            // Stay on the line until the login dialog has answered.
            gate.await()
        },
        canAdd = { !it["name"].isNullOrBlank() },
        required = listOf("name"),
        actions = { row, _ ->
            listOfNotNull(
                RowAction(label = "Pay salary") { payingSalary = row; null },
                RowAction(label = "Give loan") { givingLoan = row; null },
                if ((row.loanBalance ?: 0.0) > 0.0) {
                    // Offered only while the stored balance is above zero; a null balance counts
                    // as 0.0, so no repayment action is shown.
                    RowAction(label = "Record loan repayment") { repaying = row; null }
                } else null,
                RowAction(label = "Set / reset password") { passwordFor = row; null },
                if (row.active) {
                    // Deactivating keeps the worker's row. Because of rowTint, inactive rows are
                    // shown tinted, and each one gets Activate in place of Deactivate.
                    RowAction(
                        label = "Deactivate", danger = true,
                        confirm = "${row.name} will not be able to sign in. Past salary and loans are kept.",
                    ) { vm.setActive(row, false) }
                } else {
                    // Activating goes through updateUser with the is_active key rather than
                    // setActive, and asks for no confirmation.
                    RowAction(label = "Activate") { vm.updateUser(row.id, mapOf("is_active" to "Yes")) }
                },
            )
        },
        rowTint = { !it.active },
        records = "staff",
    )

    // Make the login for a worker whose line was just confirmed. The
    // line waits here until a password has actually been set.
    newLogin?.let { (cells, gate) ->
        // A typed address with an @ stands; otherwise the dialog asks for one.
        val typedEmail = cells["email"].orEmpty().takeIf { "@" in it }
        // Example: a typed email with an @ keeps askEmail false and is what reaches addEmployee,
        // so the dialog's empty email field is ignored; a typed value without @ becomes null, the
        // field is shown and its entry is used. On a failed save newLogin stays set and the gate
        // stays open, so the dialog remains for another try while the grid line keeps waiting.
        LoginDialog(
            title = "Login for ${cells["name"]}",
            askEmail = typedEmail == null,
            onCancel = {
                newLogin = null
                gate.complete("Not added. A staff member needs a login email and password.")
            },
            onSave = { email, password ->
                val error = vm.addEmployee(cells, typedEmail ?: email, password)
                if (error == null) { newLogin = null; gate.complete(null) }
                error
            },
        )
    }

    // Each dialog below is shown while its state is non-null; its close callback sets the state
    // back to null, which removes it on the next recomposition.
    payingSalary?.let { who ->
        PaySalaryDialog(vm, who) { payingSalary = null }
    }

    givingLoan?.let { who ->
        GiveLoanDialog(vm, who) { givingLoan = null }
    }

    // Owed prefers the view model's figure when it is above zero: if loanOwed gives 0.0 and the
    // stored balance is 500.0, the dialog is told 500.0.
    repaying?.let { who ->
        RepaymentDialog(
            who = who.name,
            owed = vm.loanOwed(who).takeIf { it > 0.0 } ?: (who.loanBalance ?: 0.0),
            onSave = { amount, date -> vm.repayLoans(who, amount, date) },
            onClose = { repaying = null },
        )
    }

    // With askEmail false, the email handed to onSave is the dialog's empty field, so it is
    // dropped and only the password goes to setPassword. A failed save keeps the dialog open with
    // the error.
    passwordFor?.let { who ->
        LoginDialog(
            title = "Set password for ${who.name}",
            askEmail = false,
            onCancel = { passwordFor = null },
            onSave = { _, password ->
                val error = vm.setPassword(who, password)
                if (error == null) passwordFor = null
                error
            },
        )
    }
}

/**
 * Login email (when asked for) and password together, as one act.
 * [onSave] returns the error to show, or null when it worked.
 */
@Composable
private fun LoginDialog(
    title: String,
    askEmail: Boolean,
    onCancel: () -> Unit,
    onSave: suspend (email: String, password: String) -> String?,
) {
    // Field state is remembered only while the dialog is in composition, so the fields start empty
    // each time it is shown again.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Example: a 5-character password keeps Save disabled. With askEmail true, an email without @
    // also keeps it disabled; with askEmail false the email is not checked.
    val ready = password.length >= 6 && (!askEmail || "@" in email)

    // Tapping outside or pressing back cancels only when no save is in flight, matching the
    // disabled Cancel button.
    AlertDialog(
        onDismissRequest = { if (!saving) onCancel() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (askEmail) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Login email") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                        ),
                    )
                }
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    supportingText = { Text("At least 6 characters") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                    ),
                )
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = ready && !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // Save is disabled while saving is true, so one onSave runs at a time; a
                        // null result also clears any earlier error.
                        val result = onSave(email, password)
                        saving = false
                        error = result
                    }
                },
            ) {
                Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = !saving) { Text("Cancel") } },
    )
}

/**
 * Stores onSave's result as the error, then clears busy, the same order the Save button's
 * coroutine follows inline.
 */
private suspend fun submitLogin(email: MutableState<String>, password: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>, onSave: suspend (String, String) -> String?) {
    error.value = onSave(email.value, password.value)
    busy.value = false
}

/**
 * Like the menu actions in StaffSheet, this opens a dialog by setting its state to the row, and
 * returns null as the no-error result.
 */
private suspend fun openPaySalary(row: User, payingSalary: MutableState<User?>): String? {
    payingSalary.value = row
    return null
}

/**
 * Sets the loan dialog's state to the row and returns null.
 */
private suspend fun openGiveLoan(row: User, givingLoan: MutableState<User?>): String? {
    givingLoan.value = row
    return null
}

/**
 * Sets the repayment dialog's state to the row and returns null.
 */
private suspend fun openRepayment(row: User, repaying: MutableState<User?>): String? {
    repaying.value = row
    return null
}

/**
 * Sets the password dialog's state to the row and returns null.
 */
private suspend fun openSetPassword(row: User, passwordFor: MutableState<User?>): String? {
    passwordFor.value = row
    return null
}

/**
 * Returns updateUser's message, or null; this and activateUser differ only in the Yes or No
 * written to is_active.
 */
private suspend fun deactivateUser(vm: KitchenViewModel, row: User): String? = vm.updateUser(row.id, mapOf("is_active" to "No"))

private suspend fun activateUser(vm: KitchenViewModel, row: User): String? = vm.updateUser(row.id, mapOf("is_active" to "Yes"))
