/*
 * Renders the loan list as an editable grid backed by the view model's loans and employees state.
 * Edits, new rows and deletions go straight to view model calls, while choosing a repayment only
 * stores the loan in local state. That state makes the repayment dialog appear after the grid, and
 * closing the dialog clears it.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.Loan
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/**
 * Loans grid. Shows the repaid amount and running balance of each loan, and opens a dialog
 * for recording a repayment while a balance remains.
 */
@Composable
fun LoansSheet(vm: KitchenViewModel) {
    // Collecting as state makes the grid recompose whenever the view model publishes a new loan
    // list.
    val loans by vm.loans.collectAsState()
    // Employees only feed the Staff dropdown, which offers active names in sorted order.
    val employees by vm.employees.collectAsState()
    // Holds the loan whose repayment dialog is open. Null means no dialog is shown.
    var repaying by remember { mutableStateOf<Loan?>(null) }

    // Columns are rebuilt on each recomposition, so the dropdown reads the current employee list.
    // The date column keeps only the first ten characters of issuedDate, and Staff becomes
    // read-only once any amount has been repaid.
    val columns = listOf(
        GridColumn<Loan>(
            key = "issued_date", title = "Date", type = CellType.Date, width = 104.dp,
            value = { it.issuedDate.orEmpty().take(10) }
        ),
        GridColumn<Loan>(
            key = "employee", title = "Staff", type = CellType.Dropdown, width = 132.dp,
            value = { it.userName.orEmpty() },
            options = { employees.filter { it.active }.map { it.name }.sorted() },
            editable = { it.repaidAmount <= 0.0 } // locked once anything has been repaid
        ),
        GridColumn<Loan>(
            key = "amount", title = "Amount", type = CellType.Money, width = 100.dp,
            value = { plain(it.amount) }
        ),
        GridColumn<Loan>(
            key = "repaid", title = "Repaid", type = CellType.ReadOnly, width = 100.dp, money = true,
            value = { plain(it.repaidAmount) }
        ),
        GridColumn<Loan>(
            key = "balance", title = "Balance", type = CellType.ReadOnly, width = 100.dp, money = true,
            value = { plain(it.remainingDue) }
        ),
        GridColumn<Loan>(
            key = "notes", title = "Note", type = CellType.Text, width = 220.dp,
            value = { it.notes.orEmpty() }
        )
    )

    DataGrid(
        rows = loans,
        rowId = { it.id },
        columns = columns,
        records = "loans",
        onEdit = { loan, changes -> vm.updateLoan(loan.id, changes) },
        onAdd = vm::addLoan,
        addDefaults = { mapOf("issued_date" to today()) },
        canAdd = { f -> !f["employee"].isNullOrBlank() && (f["amount"]?.toDoubleOrNull() ?: 0.0) > 0 },
        required = listOf("employee", "amount"),
        actions = { loan, _ ->
            listOfNotNull(
                if (loan.remainingDue > 0.0) RowAction(
                    label = "Record repayment",
                    run = { repaying = loan; null }
                ) else null,
                RowAction(
                    label = "Delete", danger = true,
                    confirm = "Delete this loan? A loan with repayments cannot be deleted.",
                    run = { vm.deleteLoan(loan.id) }
                )
            )
        },
        searchable = true,
        frozenColumns = 2
    )

    // The dialog receives the loan captured when the action ran, including the remainingDue it had
    // then.
    repaying?.let { loan ->
        RepaymentDialog(
            who = loan.userName.orEmpty(),
            owed = loan.remainingDue,
            onSave = { amount, date -> vm.repayLoan(loan, amount, date) },
            onClose = { repaying = null }
        )
    }
}
