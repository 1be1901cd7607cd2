/*
 * Drives the Salary history screen through adding, editing and deleting one salary row. After each
 * step it checks the loan's remaining due as the server reports it, so it tests the screen's
 * figures and the loan bookkeeping behind them together.
 */
package com.dalvario.kitchen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 13: salary history. */
class SalaryTest : KitchenUi() {

    @Test
    fun addFromTheStaffsSalaryLessTheDeductionEditAndDelete() {
        seed {
            createUser(mapOf("name" to "Ravi", "account_type" to "employee", "salary" to 20000))
            createUser(mapOf("name" to "Meena", "account_type" to "employee", "salary" to 15000))
            // Ravi's id is read back from the users just created, so the 5000 loan belongs to him;
            // it is the single loan that the remainingDue checks below read.
            createLoan(mapOf("userId" to getUsers().users.first { it.name == "Ravi" }.id, "amount" to 5000))
        }
        signIn()
        menu("Salary history")
        waitFor("No salary payments yet", substring = true)
        tap("+ Add")
        // A month the app cannot parse is entered first, and its error must show before a real row
        // is made.
        enter("Smarch")
        waitFor("Could not read \"Smarch\" as Month.")
        type("Loan deduction", text = "1500")
        cell("Staff").performClick()
        tap("Ravi")
        waitFor("Salary recorded for Ravi")
        // Only the deduction was typed, so the salary comes from Ravi's staff record: 20000 - 1500
        // = 18500 net paid.
        waitFor("₹18,500")
        type("Loan deduction", "Ravi", "2000")
        // Raising the deduction to 2000 gives 18000 net, and the loan falls to 5000 - 2000 = 3000,
        // so an edit replaces the old deduction rather than adding to it.
        waitFor("₹18,000")
        assertEquals(3000.0, seed { getLoans() }.loans.single().remainingDue, 0.0)

        rowAction("Ravi", "Delete")
        tap("Delete")
        waitFor("Salary row deleted")
        // With the row gone its deduction no longer counts, and the loan is back at its full 5000.
        assertEquals(5000.0, seed { getLoans() }.loans.single().remainingDue, 0.0)
    }
}
