/*
 * Each dialog keeps its inputs as remembered text and re-parses them on every recomposition. The
 * parsed values decide whether Save is enabled. FormDialog runs the chosen save action in a
 * coroutine, where null means success and closes the dialog, and a string is shown as an error.
 * The salary and loan dialogs send string maps built with plain() to the view model, while the
 * repayment dialog passes the parsed amount and date to its caller's callback. The date and pick
 * inputs are read-only text fields covered by a clickable layer that opens a picker.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.grid.DateDialog
import com.dalvario.kitchen.ui.grid.excelGreen
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showDate
import com.dalvario.kitchen.ui.rupees
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

import java.time.LocalDate

import kotlinx.coroutines.launch

// Staff dialogs: paying salary with loan deduction, giving a loan, and
// recording a repayment. They share one small shape (a title, a few fields, Save).

@Composable
fun PaySalaryDialog(vm: KitchenViewModel, employee: User, onClose: () -> Unit) {
    // The list is read once per dialog, because remember has no keys, so it is not refreshed while
    // the dialog is open.
    val modes = remember { vm.optionsFor("payment_mode") }
    // Prefer the owed balance from the view model; fall back to the stored loan balance.
    val loanOwed = remember { vm.loanOwed(employee).takeIf { it > 0 } ?: (employee.loanBalance ?: 0.0) }

    // The first seven characters of an ISO date are the year and month, so 2026-07-15 gives
    // 2026-07, which showMonth formats for editing.
    var month by remember { mutableStateOf(showMonth(LocalDate.now().toString().take(7))) }
    // A missing salary is prefilled as plain(0.0) rather than left blank.
    var salary by remember { mutableStateOf(plain(employee.salary ?: 0.0)) }
    var deduction by remember { mutableStateOf("") }
    var paidOn by remember { mutableStateOf(today()) }
    var mode by remember { mutableStateOf(modes.firstOrNull { it.equals("Cash", true) } ?: modes.firstOrNull().orEmpty()) }

    // A null result means the typed month could not be read, and it both blocks Save and marks the
    // month field.
    val iso = parseMonth(month)
    // Unparsable or negative salary text gives null, and zero is accepted.
    val base = salary.trim().toDoubleOrNull()?.takeIf { it >= 0 }
    // Blank means no deduction (0.0), while unparsable or negative text gives null, which blocks
    // Save and flags the field.
    val cut = if (deduction.isBlank()) 0.0 else deduction.trim().toDoubleOrNull()?.takeIf { it >= 0 }
    // The 0.001 margin lets a deduction equal to the balance pass despite rounding: with 1500.0
    // owed, 1500.0005 passes but 1500.01 is over.
    val overCut = cut != null && cut > loanOwed + 0.001
    val net = if (base != null && cut != null) base - cut else null

    // The Elvis default makes a null net fail the check, and a negative net blocks Save: salary
    // 8000 with a 9000 deduction against 10000 owed gives -1000.
    FormDialog(
        title = "Pay salary to ${employee.name}",
        canSave = iso != null && base != null && cut != null && !overCut && (net ?: -1.0) >= 0,
        onClose = onClose,
        onSave = {
            vm.paySalary(employee, buildMap {
                // Save is enabled only while canSave holds, so iso, base, cut and net are all
                // non-null when this runs.
                put("month", iso!!)
                put("salary_amount", plain(base))
                put("loan_deduction", plain(cut))
                put("net_paid", plain(net))
                put("paid_on", paidOn)
                if (mode.isNotBlank()) put("mode", mode)
            })
        },
    ) {
        // The month is free text, and only parseMonth decides whether it is valid.
        OutlinedTextField(value = month, onValueChange = { month = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Month (e.g. 2026-07)") },
            supportingText = if (iso == null) { { Text("Could not read this month.") } } else null,
            isError = iso == null, singleLine = true)
        MoneyField("Salary", salary) { salary = it }
        MoneyField(
            "Loan deduction", deduction,
            isError = overCut || cut == null,
            hint = when {
                // The over-balance message is checked first so it replaces the balance hint once
                // the limit is passed.
                overCut -> "More than the ${rupees(loanOwed)} loan balance."
                loanOwed > 0 -> "Loan balance ${rupees(loanOwed)}. Leave empty for none."
                else -> "No loan to take off."
            },
        ) { deduction = it }
        DateField("Paid on", paidOn) { paidOn = it }
        // With no configured modes the picker is hidden, mode stays empty and no mode is sent.
        if (modes.isNotEmpty()) PickField("Mode", mode, modes) { mode = it }
        // The net amount appears only once both salary and deduction parse, and it can show a
        // negative value while Save stays disabled.
        if (net != null) {
            Text("Net paid ${rupees(net)}", color = excelGreen, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun GiveLoanDialog(vm: KitchenViewModel, employee: User, onClose: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(today()) }
    var note by remember { mutableStateOf("") }
    // Only a strictly positive amount enables Save, and the notes are trimmed and sent even when
    // empty.
    val sum = amount.trim().toDoubleOrNull()?.takeIf { it > 0 }

    FormDialog(
        title = "Give loan to ${employee.name}",
        canSave = sum != null,
        onClose = onClose,
        onSave = {
            vm.giveLoan(employee, mapOf(
                "amount" to plain(sum),
                "issued_date" to date,
                "notes" to note.trim(),
            ))
        },
    ) {
        MoneyField("Amount", amount) { amount = it }
        DateField("Date", date) { date = it }
        OutlinedTextField(value = note, onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Notes") }, singleLine = true)
    }
}

/** Records a repayment against a loan balance. */
@Composable
fun RepaymentDialog(
    who: String,
    owed: Double,
    onSave: suspend (Double, String) -> String?,
    onClose: () -> Unit,
) {
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(today()) }
    val sum = amount.trim().toDoubleOrNull()?.takeIf { it > 0 }
    // This uses the same 0.001 margin as the salary deduction, so repaying exactly the owed amount
    // is allowed.
    val tooMuch = sum != null && sum > owed + 0.001

    FormDialog(
        title = "Record loan repayment",
        canSave = sum != null && !tooMuch,
        onClose = onClose,
        onSave = { onSave(sum!!, date) },
    ) {
        Text("$who still owes ${rupees(owed)}.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        MoneyField("Amount", amount, isError = tooMuch,
            hint = if (tooMuch) "That is more than the ${rupees(owed)} still owed." else null) {
            amount = it
        }
        DateField("Date", date) { date = it }
    }
}

/**
 * The caller owns the validation through canSave, while this function owns the saving flag and the
 * error text. A save action returning null closes the dialog through onClose, and a returned
 * message keeps the dialog open with the message shown under the body.
 */
@Composable
private fun FormDialog(
    title: String,
    canSave: Boolean,
    onClose: () -> Unit,
    onSave: suspend () -> String?,
    body: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // While this is true, Save, Cancel and outside taps are all inactive, which stops a second
    // save from starting.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A dismiss request during a save is ignored so the result is not lost.
    AlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                body()
                // The last save error is drawn below the fields, inside the scrolling column.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = {
            Button(
                enabled = canSave && !saving,
                colors = ButtonDefaults.buttonColors(containerColor = excelGreen),
                onClick = {
                    saving = true
                    scope.launch {
                        // Clearing first means an earlier message does not linger during a retry.
                        error = null
                        val err = onSave()
                        // The flag is reset before closing or showing the error, so a failed save
                        // can be retried.
                        saving = false
                        if (err == null) onClose() else error = err
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onClose) { Text("Cancel") } },
    )
}

/**
 * The Decimal keyboard only suggests digits and does not filter input, so callers must parse and
 * validate the text themselves.
 */
@Composable
private fun MoneyField(label: String, value: String, isError: Boolean = false, hint: String? = null, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(), isError = isError,
        label = { Text(label) }, prefix = { Text("₹") },
        supportingText = hint?.let { h -> { Text(h) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/**
 * The value is passed through showDate for display, and the picker hands back a new value through
 * onPick.
 */
@Composable
private fun DateField(label: String, value: String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedTextField(value = showDate(value), onValueChange = {}, modifier = Modifier.fillMaxWidth(),
            readOnly = true, label = { Text(label) })
        // This layer covers the read-only field and takes its taps, so a tap opens the picker
        // instead of focusing the text.
        Box(Modifier.matchParentSize().clickable { open = true })
    }
    // Dismissing only closes the picker, while a pick forwards the value and then closes.
    if (open) DateDialog(value, { open = false }) { picked -> onPick(picked); open = false }
}

@Composable
private fun PickField(label: String, value: String, options: List<String>, onValue: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedTextField(value = value, onValueChange = {}, modifier = Modifier.fillMaxWidth(),
            readOnly = true, label = { Text(label) }, trailingIcon = { Text("▾") })
        Box(Modifier.matchParentSize().clickable { open = true })
        // The menu is placed inside the same Box, so it opens anchored to the field.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { item ->
                DropdownMenuItem(text = { Text(item) }, onClick = { onValue(item); open = false })
            }
        }
    }
}
