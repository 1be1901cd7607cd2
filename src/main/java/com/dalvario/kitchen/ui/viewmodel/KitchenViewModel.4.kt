package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvario.kitchen.data.model.Loan
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.rupees
import kotlinx.coroutines.flow.MutableStateFlow

class KitchenViewModel(app: Application) : AndroidViewModel(app) {

    private val _employees = MutableStateFlow<List<User>>(emptyList())
    private val _loans = MutableStateFlow<List<Loan>>(emptyList())
    suspend fun repayLoan(loan: Loan, amount: Double, date: String): String =
        change("${rupees(amount)} repayment recorded") {
            api.repayLoan(loan.id, mapOf("amount" to amount, "paymentDate" to date))
        }

    // Repay several loans for one employee at once, oldest debt first. Enter the
    // amount the employee is giving and it is split across what they owe.
    suspend fun repayLoans(employee: User, amount: Double, date: String): String {
        // Only loans with a balance, oldest first. The id breaks ties between loans from the same
        // date, so the split is the same every time.
        val owed = _loans.value.filter { it.userId == employee.id && it.remainingDue > 0 }
            .sortedWith(compareBy<Loan> { it.loanDate }.thenBy { it.id })
        val totalDue = owed.sumOf { it.remainingDue }
        if (amount <= 0) return "Amount must be more than 0."
        // Allows up to 0.001 over the total so rounding in the summed balances does not reject an
        // exact payoff. Any such excess is never sent, because each portion is capped at a loan's
        // balance.
        if (amount > totalDue + 0.001) {
            return "That is more than the ${rupees(totalDue)} ${employee.name} still owes."
        }

        return change("${rupees(amount)} repayment recorded for ${employee.name}") {
            var left = amount
            for (loan in owed) {
                // Once the amount is used up, later loans get no call at all.
                if (left <= 0) break
                // For example, 150 against balances of 100 and 80 pays 100, then 50, and the
                // second loan keeps 30 owing.
                val portion = minOf(left, loan.remainingDue)
                api.repayLoan(loan.id, mapOf("amount" to portion, "paymentDate" to date))
                left -= portion
            }
        }
    }

    fun loanOwed(employee: User): Double =
        _loans.value.filter { it.userId == employee.id }.sumOf { it.remainingDue }

    suspend fun deleteLoan(id: Int): String =
        change("Loan deleted") { api.deleteLoan(id) }

    // Record a salary for the staff member named in the "employee" cell.
    suspend fun addSalary(cells: Map<String, String>): String {
        val name = cells["employee"]
        val employee = _employees.value.firstOrNull { it.name == name }
            ?: return "Choose a staff member."

        // The name is dropped from the fields; the employee's id is sent instead.
        return paySalary(employee, cells - "employee")
    }

    // Pay an employee. The employee is given instead of read from the form.
    suspend fun paySalary(employee: User, cells: Map<String, String>): String =
        change("Salary recorded for ${employee.name}") {
            // Added last, so this id replaces any "employee_id" cell.
            api.createSalary(salaryFields(cells) + mapOf("employee_id" to employee.id))
        }

    // Edit a salary row. A named employee must exist; without one the employee
    // is left unchanged.
    suspend fun updateSalary(id: Int, changes: Map<String, String>): String {
        val name = changes["employee"]
        // An unknown name stops here, before any update is sent.
        val employee = if (name != null) {
            _employees.value.firstOrNull { it.name == name }
                ?: return "Choose a staff member."
        } else {
            null
        }

        return change {
            api.updateSalary(id, salaryFields(changes - "employee") +
                employee?.let { mapOf("employee_id" to it.id) }.orEmpty())
        }
    }

    suspend fun deleteSalary(id: Int): String =
        change("Salary row deleted") { api.deleteSalary(id) }

    private fun salaryFields(cells: Map<String, String>): Map<String, Any> = fields(
        cells,
        numbers = setOf("salary_amount", "loan_deduction", "net_paid"),
    )

    private fun userFields(cells: Map<String, String>): Map<String, Any> =
        fields(cells, numbers = setOf("salary"), flags = setOf("is_active"))

    // Category and unit fall back to defaults when the cells leave them out.
    suspend fun addItem(cells: Map<String, String>): String =
        change("Item added") {
            val defaults = mapOf(
                "category" to defaultOption("item_category", "General"),
                "unit" to defaultOption("item_unit", "piece"),
            )
            // The cells come second, so a given category or unit replaces the default.
            api.createProduct(itemFields(defaults + cells))
        }

    suspend fun updateItem(id: Int, changes: Map<String, String>): String =
        change {
            api.updateProduct(id, itemFields(changes))
        }

    suspend fun addStock(item: Product, quantity: Int): String =
        change("Added $quantity to ${item.name}") {
            api.addStock(item.id, mapOf("delta" to quantity))
        }

    suspend fun deleteItem(item: Product): String =
        change("${item.name} deleted") { api.deleteProduct(item.id) }

    private fun itemFields(cells: Map<String, String>): Map<String, Any> =
        fields(cells, numbers = setOf("price", "stock_quantity"), flags = setOf("is_available"))

}
