/*
 * Shows merchant users as an editable DataGrid, binding each column to a User field and sending
 * edits, additions and row actions to KitchenViewModel. The merchants and options state flows are
 * collected, so the grid recomposes when either one emits. Rows for inactive merchants are locked
 * and offer Statement and Activate, while active rows offer Statement and a confirmed Deactivate.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/**
 * Turns the Active column's Boolean into the text the grid shows, so true becomes "Yes" and false
 * becomes "No".
 */
fun yesNo(flag: Boolean): String = if (flag) "Yes" else "No"

/** Merchants as a spreadsheet. */
@Composable
fun MerchantsSheet(vm: KitchenViewModel, onStatement: (User) -> Unit) {
    // Each new merchant list from the view model recomposes the sheet and passes fresh rows to the
    // grid.
    val merchants by vm.merchants.collectAsState()
    // All three dropdown columns share this state, and each one filters it by its own list name.
    val options by vm.options.collectAsState()

    // Dropdown values for one option list, read from the current options when asked.
    fun optValues(list: String) = { options.filter { it.list == list }.map { it.value } }

    // Each key must match the one read from the changes map; "name" is also checked in onEdit
    // and required. Dropdown values are functions, so later option changes appear without
    // rebuilding the columns.
    val columns: List<GridColumn<User>> = listOf(
        GridColumn("name", "Name", CellType.Text, 132.dp,
            value = { it.name }),
        GridColumn("area", "Area", CellType.Dropdown, 120.dp,
            value = { it.area.orEmpty() }, options = optValues("area")),
        GridColumn("phone", "Phone", CellType.Text, 130.dp,
            value = { it.phone.orEmpty() }),
        GridColumn("pending_balance", "Balance due", CellType.ReadOnly, 110.dp,
            value = { plain(it.pendingBalance) }, money = true),
        GridColumn("account_type", "Type", CellType.Dropdown, 120.dp,
            value = { it.accountType.orEmpty() }, options = optValues("merchant_type")),
        GridColumn("contact_person", "Contact person", CellType.Text, 150.dp,
            value = { it.contactPerson.orEmpty() }),
        GridColumn("address", "Address", CellType.Text, 200.dp,
            value = { it.address.orEmpty() }),
        GridColumn("payment_terms", "Payment terms", CellType.Dropdown, 140.dp,
            value = { it.paymentTerms.orEmpty() }, options = optValues("payment_terms")),
        GridColumn("is_active", "Active", CellType.Bool, 80.dp,
            value = { yesNo(it.active) }),
    )

    // Each row gets two actions: Statement, then Deactivate or Activate depending on the active
    // flag. The second lambda argument is ignored, and Statement returns null after passing the
    // merchant to onStatement.
    val rowActions = { m: User, _: String ->
        listOf(
            RowAction("Statement") { onStatement(m); null },
            if (m.active)
                RowAction("Deactivate", danger = true,
                    confirm = "Deactivate ${m.name}? It stays in the books but is left out of new deliveries and payments.") {
                    // When the merchant reads as inactive, rowLocked below locks its row and this
                    // slot offers Activate.
                    vm.setActive(m, false)
                }
            else
                RowAction("Activate") { vm.setActive(m, true) },
        )
    }

    // onEdit rejects only a name changed to exactly empty, and an edit without a name key passes
    // through. canAdd uses isNullOrBlank, so a name of "  " blocks adding but not editing.
    DataGrid(
        records = "merchants",
        rows = merchants,
        rowId = { it.id },
        columns = columns,
        actions = rowActions,
        rowLocked = { !it.active },
        onEdit = { m, changes ->
            if (changes["name"]?.isEmpty() == true) "A merchant needs a name." else vm.updateUser(m.id, changes)
        },
        onAdd = vm::addMerchant,
        canAdd = { !it["name"].isNullOrBlank() },
        required = listOf("name"),
    )
}
