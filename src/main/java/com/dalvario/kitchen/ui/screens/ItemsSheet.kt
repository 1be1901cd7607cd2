/*
 * Shows the kitchen's items in an editable grid and lets staff add stock to an item through a
 * dialog. ItemsSheet reads the item and option lists from the view model and turns each item into
 * grid cells. It sends edits, additions, activation changes and deletions back to the view model.
 * The only local state it holds is which item, if any, has its Add stock dialog open.
 * AddStockDialog checks the typed quantity, shows the new total and saves through the view model.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

import kotlinx.coroutines.launch

/**
 * The Items sheet — a DataGrid over the items with the operational
 * extras: a "Stock qty" column, per-row Add stock / activate / deactivate /
 * delete, and a quick-entry toolbar on "name" + "price".
 */
@Composable
fun ItemsSheet(vm: KitchenViewModel) {
    val items by vm.items.collectAsState()
    val options by vm.options.collectAsState()
    // The item whose Add stock dialog is open, or null when no dialog is shown. Only the Add stock
    // row action sets it, and closing the dialog clears it.
    var addingStockTo by remember { mutableStateOf<Product?>(null) }

    addingStockTo?.let { item -> AddStockDialog(vm, item) { addingStockTo = null } }

    // Returns a function rather than a list, so the grid reads the dropdown choices when it needs
    // them. Those choices are the values of the options whose list equals the key, taken from the
    // options read in this composition.
    fun itemsList(key: String): () -> List<String> = {
        options.filter { it.list == key }.map { it.value }
    }

    // Each column key also serves as the field name in the change maps passed to onEdit.
    val columns = listOf(
        GridColumn<Product>("name", "Name", CellType.Text, 132.dp, { it.name }),
        GridColumn<Product>(
            "unit", "Unit", CellType.Dropdown, 90.dp,
            { it.unit.orEmpty() }, itemsList("item_unit"),
        ),
        GridColumn<Product>(
            "price", "Price", CellType.Money, 90.dp, { plain(it.price) },
        ),
        GridColumn<Product>(
            "stock_quantity", "Stock qty", CellType.Number, 90.dp,
            { it.stockQuantity?.toString().orEmpty() },
        ),
        GridColumn<Product>(
            "category", "Category", CellType.Dropdown, 130.dp,
            { it.category.orEmpty() }, itemsList("item_category"),
        ),
        GridColumn<Product>(
            "description", "Description", CellType.Text, 220.dp,
            { it.description.orEmpty() },
        ),
        GridColumn<Product>(
            "is_available", "Active", CellType.Bool, 80.dp,
            { yesNo((it.isAvailable ?: 1) != 0) },
        ),
    )

    // For onEdit, a returned String is taken as the message to show, so an edit that sets name to
    // exactly "" is refused here before it reaches updateItem.
    DataGrid(
        items, { it.id }, columns,
        onEdit = { item, changes ->
            if (changes["name"]?.isEmpty() == true) "An item needs a name."
            else vm.updateItem(item.id, changes)
        },
        onAdd = vm::addItem,
        canAdd = { form ->
            !form["name"].isNullOrBlank() && form["price"]?.toDoubleOrNull() != null
        },
        required = listOf("name", "price"),
        actions = { item, _ -> listOf(
            RowAction("Add stock") { addingStockTo = item; null },
            if ((item.isAvailable ?: 1) != 0)
                RowAction(
                    "Deactivate", true,
                    "Deactivate ${item.name}? It stays in the books but is no " +
                        "longer offered for new deliveries.",
                ) { vm.updateItem(item.id, mapOf("is_available" to "0")) }
            else
                RowAction("Activate") {
                    // Reactivates the item by writing is_available through the same updateItem
                    // path the grid edits use.
                    vm.updateItem(item.id, mapOf("is_available" to "Yes"))
                },
            RowAction(
                "Delete", true,
                "Delete ${item.name}? Past deliveries keep the item name.",
            ) { vm.deleteItem(item) },
        ) },
        rowTint = { it.isAvailable == 0 },
        records = "items",
    )
}

/** Dialog that adds a quantity to an item's stock and shows the resulting total. */
@Composable
private fun AddStockDialog(vm: KitchenViewModel, item: Product, onDismiss: () -> Unit) {
    // This scope belongs to the dialog's composition, so a save still running is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var qty by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a positive whole number counts as an amount. "5" gives 5, while "0", "-3" and "2.5"
    // give null, which keeps Save disabled and hides the total.
    val amount = qty.trim().toIntOrNull()?.takeIf { it > 0 }
    // A missing stock quantity counts as zero.
    val now = item.stockQuantity ?: 0

    // While a save is running, tapping outside the dialog does not close it.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Add stock") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    item.name + "\nIn stock now: " + now,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The total is worked out as the user types. With 12 in stock and "5" entered, the
                // hint reads "New total: 17".
                OutlinedTextField(
                    value = qty, onValueChange = { qty = it },
                    label = { Text("How much was added") },
                    supportingText = amount?.let {
                        { Text("New total: ${now + it}") }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Holds the last message returned by addStock. It stays on screen until a later
                // save fails with a new message or the dialog closes.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = amount != null && !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // The Save button is only enabled when amount is not null, so the !! here
                        // relies on that check.
                        val problem = vm.addStock(item, amount!!)
                        // A null result means the save worked. onDismiss then clears addingStockTo
                        // in ItemsSheet, which removes this dialog.
                        if (problem == null) onDismiss() else error = problem
                        // Turns the buttons back on after a failure so the user can change the
                        // amount and try again.
                        saving = false
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") }
        },
    )
}
