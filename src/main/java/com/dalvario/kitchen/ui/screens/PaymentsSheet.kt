/*
 * Builds the payments spreadsheet screen from the view model's payments, merchants and configured
 * options, collected as Compose state. Five columns over Payment feed a DataGrid keyed by payment
 * id. Admins get an edit handler and a Delete action that both call the view model; other users
 * get neither, but anyone can add. New rows start with today's date and the first payment mode,
 * and can be added only with a merchant and a positive amount.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.Payment
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showShortDate
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

@Composable
fun PaymentsSheet(vm: KitchenViewModel, isAdmin: Boolean) {
    // Each new emission recomposes the screen, so the option lambdas below read the latest
    // merchants and options.
    val payments by vm.payments.collectAsState()
    val merchants by vm.merchants.collectAsState()
    val options by vm.options.collectAsState()
    // Extra merchant column width on wide screens.
    val widthBoost = (LocalConfiguration.current.screenWidthDp - 360).coerceIn(0, 80)

    // A null paymentDate becomes an empty string; otherwise only its first 10 characters are kept.
    val date = GridColumn<Payment>("paymentDate", "Date", CellType.Date, 56.dp,
        value = { (it.paymentDate ?: "").take(10) }, display = ::showShortDate)
    // With a 400dp-wide screen the boost is 40, giving 140dp; at 300dp it is 0 (100dp), and from
    // 440dp up it caps at 80 (180dp).
    val merchant = GridColumn<Payment>("merchant", "Merchant", CellType.Dropdown, (100 + widthBoost).dp,
        value = { it.userName ?: "" },
        options = { merchants.filter { u -> u.active }.map { u -> u.name }.sorted() })
    val amount = GridColumn<Payment>("amount", "Amount", CellType.Money, 76.dp,
        value = { plain(it.amount) })
    // addDefaults reuses this lambda, so the default mode follows the configured order of
    // payment_mode entries.
    val mode = GridColumn<Payment>("paymentMethod", "Mode", CellType.Dropdown, 94.dp,
        value = { it.paymentMethod ?: "" },
        options = { options.filter { o -> o.list == "payment_mode" }.map { o -> o.value } })
    val note = GridColumn<Payment>("notes", "Note", CellType.Text, 220.dp,
        value = { it.notes ?: "" })
    val columns = listOf(date, merchant, amount, mode, note)

    // canAdd treats a missing or non-numeric amount as 0.0, so such a row is rejected.
    DataGrid(
        rows = payments,
        rowId = { it.id },
        columns = columns,
        onEdit = if (isAdmin) { { row, changes -> vm.updatePayment(row.id, changes) } } else null,
        onAdd = { p -> vm.addPayment(p) },
        addDefaults = {
            listOfNotNull(
                "paymentDate" to today(),
                // Default Mode to the first configured option.
                mode.options().firstOrNull()
                    ?.let { "paymentMethod" to it },
            ).toMap()
        },
        canAdd = { m -> !m["merchant"].isNullOrBlank() && (m["amount"]?.toDoubleOrNull() ?: 0.0) > 0.0 },
        required = listOf("merchant", "amount"),
        actions = { row, _ ->
            if (isAdmin) listOf(
                RowAction("Delete", danger = true,
                    confirm = "Delete this payment? The merchant's balance goes up by its amount.",
                    run = { vm.deletePayment(row.id) })
            ) else emptyList()
        },
        frozenColumns = 2,
        showTotals = true,
        records = "payments",
    )
}
