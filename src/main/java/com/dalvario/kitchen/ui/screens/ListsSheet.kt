package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/**
 * In-app maintenance of the dropdown lists. Everything is positional: row = order in the list.
 *
 * One column per list, one sheet. Typing in an empty cell appends a value; typing over an
 * existing value renames it. Moving and deleting live in the per-row action sheet.
 */

/** key -> column title, in the order the lists are shown. */
private val listTitles = listOf(
    "merchant_type" to "Merchant type", "area" to "Area", "payment_terms" to "Payment terms",
    "item_category" to "Item category", "item_unit" to "Item unit",
    "employee_role" to "Designation", "payment_mode" to "Payment mode",
)

@Composable
fun ListsSheet(vm: KitchenViewModel) {
    val all by vm.options.collectAsState()
    // Regrouped whenever the options change, so the remembered lambdas below that capture
    // it are rebuilt with the current snapshot.
    val byList = remember(all) { all.groupBy { it.list } }
    // With no options this gives PAD rows; a longest list of 4 gives 10, so blank rows always
    // remain below every list.
    val rowCount = (byList.values.maxOfOrNull { it.size } ?: 0) + PAD
    val rows = (0 until rowCount).toList()

    val columns = listTitles.map { (key, title) ->
        val read = remember(byList, key) { { r: Int -> byList[key]?.getOrNull(r)?.value ?: "" } }
        GridColumn(key, title, CellType.Text, 150.dp, read)
    }
    val rowNum = remember { { row: Int -> row } }

    // Whatever key the diff names is added when its row has no value yet, the choice is
    // renamed when it does, and a CLEAR (empty value) points at the existing delete route.
    val onEdit: suspend (Int, Map<String, String>) -> String? = remember(byList, vm) {
        { row, changes ->
            val (key, value) = changes.entries.first()
            val existing = byList[key]?.getOrNull(row)
            when {
                // No value at this row means the row lies past the end of this list, so the edit
                // adds rather than renames.
                existing == null -> vm.addOption(key, value)
                // An empty value never reaches rename; removal stays behind the Delete
                // confirmation.
                value.isEmpty() -> "To remove a value, tap its row number and choose Delete."
                else -> vm.renameOption(existing, value)
            }
        }
    }

    val actions = remember(byList, vm) {
        { row: Int, column: String ->
            val list = listTitles.firstOrNull { (k, _) ->
                k == column && byList[k]?.getOrNull(row) != null
            } ?: listTitles.firstOrNull { (k, _) -> byList[k]?.getOrNull(row) != null }
            // A row past the end of every list gets no actions.
            if (list == null) emptyList()
            else {
                val (key, title) = list
                // Safe to assert, because the list was picked only when it has a value at this
                // row.
                val o = byList[key]!![row]
                val name = "\"${o.value}\""
                listOfNotNull(
                    if (row > 0) RowAction("Move up", run = { vm.moveOption(o, -1) }) else null,
                    if (row < byList[key]!!.lastIndex)
                        RowAction("Move down", run = { vm.moveOption(o, 1) }) else null,
                    RowAction(
                        "Delete",
                        danger = true,
                        confirm = "Remove $name from the $title list. Rows that already use it " +
                            "keep it.",
                        run = { vm.deleteOption(o) },
                    ),
                )
            }
        }
    }

    DataGrid(
        rows = rows,
        rowId = rowNum,
        columns = columns,
        onEdit = onEdit,
        actions = actions,
        status = "Type in an empty cell to add a choice",
    )
}

/** Always-present blank rows below the longest list, so typing can happen without first
 *  adding an empty row. */
private const val PAD = 6
