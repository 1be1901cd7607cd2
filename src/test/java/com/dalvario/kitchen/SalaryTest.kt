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
    private val rowMenu = SemanticsMatcher("row menu") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Row menu" }

    /** Types [text] into the grid cell being typed in and saves it with ✓. */
    private fun enter(text: String) {
        ui.onNode(hasSetTextAction() and isFocused()).performTextReplacement(text)
        ui.onNodeWithText("✓").performClick()
    }

    /** The cell under [column] in the row showing [row] (null: the add row), the grid panned to show it. */
    private fun cell(column: String, row: String? = null): SemanticsNodeInteraction {
        while (true) {
            val x = ui.onNodeWithText(column).fetchSemanticsNode().let { it.positionInRoot.x + it.size.width - 1 }
            val y = (row?.let { ui.onNodeWithText(it).fetchSemanticsNode() }
                ?: ui.onAllNodes(rowMenu).fetchSemanticsNodes().last()).boundsInRoot.center.y
            val cell = hasClickAction() and SemanticsMatcher("$column cell") { Offset(x, y) in it.boundsInRoot }
            if (ui.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty()) return ui.onNode(cell)
            ui.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipe(center, center - Offset(80f, 0f), 500) }
        }
    }

    /** Opens the actions of the grid row showing [text] from its number, and picks [action]. */
    private fun rowAction(text: String, action: String) {
        val y = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        ui.onNode(rowMenu and SemanticsMatcher("row of $text") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .performClick()
        tap(action)
    }

    private fun type(column: String, row: String? = null, text: String) {
        cell(column, row).performClick()
        cell(column, row).performClick()
        enter(text)
    }

    @Test
    fun addFromTheStaffsSalaryLessTheDeductionEditAndDelete() {
        seed {
            createUser(mapOf("name" to "Ravi", "account_type" to "employee", "salary" to 20000))
            createUser(mapOf("name" to "Meena", "account_type" to "employee", "salary" to 15000))
            createLoan(mapOf("userId" to getUsers().users.first { it.name == "Ravi" }.id, "amount" to 5000))
        }
        signIn()
        menu("Salary history")
        waitFor("No salary payments yet", substring = true)
        tap("+ Add")
        enter("Smarch")
        waitFor("Could not read \"Smarch\" as Month.")
        type("Loan deduction", text = "1500")
        cell("Staff").performClick()
        tap("Ravi")
        waitFor("Salary recorded for Ravi")
        waitFor("₹18,500")
        type("Loan deduction", "Ravi", "2000")
        waitFor("₹18,000")
        assertEquals(3000.0, seed { getLoans() }.loans.single().remainingDue, 0.0)

        rowAction("Ravi", "Delete")
        tap("Delete")
        waitFor("Salary row deleted")
        assertEquals(5000.0, seed { getLoans() }.loans.single().remainingDue, 0.0)
    }
}
