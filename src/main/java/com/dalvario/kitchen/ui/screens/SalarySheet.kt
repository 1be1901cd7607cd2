/*
 * Shows salary payments in a DataGrid and handles the month text that the grid displays, parses
 * and searches. Months are stored as YYYY-MM: showMonth formats them for display, parseMonth reads
 * typed text back into that form, and formatMonth and fullYear do its range checks and year
 * widening. The composable collects the salary, employee and option flows from the view model and
 * hands the grid lambdas that read the latest lists. While a new row is typed, the changed
 * callback copies the chosen employee's salary and recomputes net_paid; edits to existing rows go
 * through update, which refuses an emptied month or salary.
 */
package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.SalaryPayment
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// ---------------------------------------------------------------------------
// The salary sheet, one row per payment:
//
//   salary_amount → loan_deduction → net_paid
//
// `net_paid` is filled in as the salary less the loan deduction whenever the
// staff member, the salary or the deduction is edited.
//
// Months are stored as `YYYY-MM` and shown as "Nov 2026"; `parseMonth()` turns
// what was typed back into `YYYY-MM`.
// ---------------------------------------------------------------------------

private val shortMonthName = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)

/**
 * Only the first three letters of a typed word are looked up here, and the index plus one is the
 * month. So "november" gives 11, and an unknown word gives indexOf -1, which is month 0 and
 * rejected by formatMonth.
 */
private val monthNames =
    listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

/**
 * Falls back to the raw text when it is not a valid YYYY-MM, so "2026-11" shows as "Nov 2026" and
 * "abc" stays "abc".
 */
fun showMonth(raw: String): String =
    runCatching { YearMonth.parse(raw).format(shortMonthName) }.getOrDefault(raw)

/**
 * Reads every way anyone actually writes a month and returns the canonical
 * `YYYY-MM`, or null when it is none of them:
 *
 * ```
 *   Nov 2026      November 2026      2026-11
 *   Nov-26        11-2026            01/11/2026
 * ```
 */
fun parseMonth(typed: String): String? {
    // Lowercasing lets the [a-z] patterns and the monthNames lookup match "Nov" and "NOV" alike.
    val text = typed.trim().lowercase(Locale.ROOT)

    // 2026-11, 2026-11-01 …
    Regex("(\\d{4})-(\\d{1,2})(-\\d{1,2})?").matchEntire(text)?.let {
        // Any trailing day is dropped without checks, so "2026-11-31" still gives "2026-11".
        return formatMonth(it.groupValues[1].toInt(), it.groupValues[2].toInt())
    }
    // A full date written day first: 01/11/2026, 1.11.2026 …
    Regex("\\d{1,2}[/.\\- ](\\d{1,2})[/.\\- ](\\d{4})").matchEntire(text)?.let {
        // Group 1 is the month and group 2 the year, so "01/11/2026" gives "2026-11".
        return formatMonth(it.groupValues[2].toInt(), it.groupValues[1].toInt())
    }
    // Nov 2026 / November 26 / 11/26
    Regex("([a-z]{3,9}|\\d{1,2})[/.\\- ,]+(\\d{2}|\\d{4})").matchEntire(text)?.let {
        val name = it.groupValues[1]
        // "11/26" takes 11 directly. "Nov 26" looks up "nov", gives 11, and fullYear turns 26 into
        // 2026.
        val month = name.toIntOrNull() ?: (1 + monthNames.indexOf(name.take(3)))
        return formatMonth(fullYear(it.groupValues[2]), month)
    }
    return null
}

/**
 * Each pattern returns this result at once, so a match with a bad month or year ends the parse
 * with null and no later pattern is tried.
 */
private fun formatMonth(year: Int, month: Int): String? {
    if (month !in 1..12 || year !in 1900..2999) return null
    return "%04d-%02d".format(year, month)
}

/**
 * Two digits always mean the 2000s, so "99" becomes 2099.
 */
private fun fullYear(digits: String): Int =
    if (digits.length == 2) digits.toInt() + 2000 else digits.toInt()

@Composable
fun SalarySheet(vm: KitchenViewModel) {
    val rows by vm.salary.collectAsState()
    val employees by vm.employees.collectAsState()
    val options by vm.options.collectAsState()

    // These are lambdas, so the grid reads the current lists: active staff sorted by name, and the
    // values of the payment_mode option list.
    val employeeNames = { employees.filter { it.active }.map { it.name }.sorted() }
    val modes = { options.filter { it.list == "payment_mode" }.map { it.value } }

    val save = remember(vm) { vm::addSalary }
    // A returned string refuses the edit. The checks only apply to keys present in changes, so a
    // change that leaves month and salary alone goes straight to updateSalary.
    val update: suspend (SalaryPayment, Map<String, String>) -> String? = remember(vm) {
        { row: SalaryPayment, changes: Map<String, String> ->
            when {
                // An emptied month or salary is refused instead of saved.
                changes["month"]?.isEmpty() == true -> "A salary row needs its month."
                changes["salary_amount"]?.isEmpty() == true -> "Type the salary."
                else -> vm.updateSalary(row.id, changes)
            }
        }
    }

    // The first seven characters of an ISO date are the month, so 2026-11-05 gives "2026-11".
    val prefill = remember { { mapOf("month" to LocalDate.now().toString().take(7), "paid_on" to today()) } }

    // Keyed on employees, so the salary lookup sees the latest list. The lambda writes into the
    // grid's cell map in place.
    val changed = remember(employees) {
        { cells: MutableMap<String, String>, column: String ->
            // Choosing who was paid brings over their agreed salary.
            if (column == "employee") {
                // Matching is by exact name, and a missing salary becomes 0. When no name matches,
                // the salary cell is left as it was.
                employees.firstOrNull { it.name == cells["employee"] }
                    ?.let { user -> cells["salary_amount"] = plain(user.salary ?: 0.0) }
            }
            // Net paid is the salary less the loan deduction.
            if (column == "loan_deduction" || column == "salary_amount" || column == "employee") {
                val gross = cells["salary_amount"]?.toDoubleOrNull()
                // Net is only written when the salary parses, and a blank deduction counts as 0.
                // For example, 15000 less 2000 gives 13000.
                if (gross != null) cells["net_paid"] = plain(gross - (cells["loan_deduction"]?.toDoubleOrNull() ?: 0.0))
            }
        }
    }

    // Search gives an exact-month filter only when the query parses as a month, and null
    // otherwise.
    DataGrid(
        rows = rows,
        rowId = SalaryPayment::id,
        columns = listOf(
            GridColumn("month", "Month", CellType.Text, 88.dp, { it.month }, parse = ::parseMonth, display = ::showMonth, example = "Nov 2026"),
            GridColumn("employee", "Staff", CellType.Dropdown, 132.dp, { it.employeeName.orEmpty() }, options = employeeNames),
            GridColumn("salary_amount", "Salary", CellType.Money, 100.dp, { plain(it.salaryAmount) }),
            GridColumn("loan_deduction", "Loan deduction", CellType.Money, 130.dp, { plain(it.loanDeduction) }),
            GridColumn("net_paid", "Net paid", CellType.Money, 100.dp, { plain(it.netPaid) }),
            GridColumn("paid_on", "Paid on", CellType.Date, 104.dp, { (it.paidOn ?: "").take(10) }),
            GridColumn("mode", "Mode", CellType.Dropdown, 130.dp, { it.mode.orEmpty() }, options = modes),
            GridColumn("note", "Note", CellType.Text, 220.dp, { it.note.orEmpty() }),
        ),
        required = listOf("month", "employee", "salary_amount"),
        onAdd = save,
        onEdit = update,
        addDefaults = prefill,
        onAddCellChanged = changed,
        canAdd = { changes ->
            changes["month"].isNullOrBlank().not() &&
                changes["employee"].isNullOrBlank().not() &&
                changes["salary_amount"]?.toDoubleOrNull() != null
        },
        actions = { row, _ ->
            listOf(
                RowAction("Delete", danger = true, confirm = "Delete this salary row? Its loan deduction is undone.") {
                    vm.deleteSalary(row.id)
                },
            )
        },
        frozenColumns = 2,
        searchable = true,
        search = { query -> parseMonth(query)?.let { month -> { it.month == month } } },
        records = "salary payments",
    )
}
