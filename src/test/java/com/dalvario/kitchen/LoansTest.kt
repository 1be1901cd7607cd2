package com.dalvario.kitchen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 14: loans. */
class LoansTest : KitchenUi() {
    private val rowMenu = SemanticsMatcher("row menu") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Row menu" }

    /** Types [text] into the grid cell being typed in and saves it with ✓. */
    private fun enter(text: String) {
        ui.onNode(hasSetTextAction() and isFocused()).performTextReplacement(text)
        ui.onNodeWithText("✓").performClick()
    }

    /** Opens the actions of the grid row showing [text] from its number, and picks [action]. */
    private fun rowAction(text: String, action: String) {
        val y = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        ui.onNode(rowMenu and SemanticsMatcher("row of $text") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .performClick()
        tap(action)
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

    private fun type(column: String, row: String? = null, text: String) {
        cell(column, row).performClick()
        cell(column, row).performClick()
        enter(text)
    }

    @Test
    fun addEditRepayAndDeleteOnlyWhileNothingIsRepaid() {
        seed {
            createUser(mapOf("name" to "Ravi", "account_type" to "employee"))
            createUser(mapOf("name" to "Meena", "account_type" to "employee"))
        }
        signIn()
        menu("Loans")
        waitFor("No rows yet", substring = true)
        tap("+ Add")
        cell("Staff").performClick()
        tap("Ravi")
        type("Amount", text = "5000")
        waitFor("₹5,000 loan given to Ravi")
        cell("Staff").performClick()
        tap("Meena")
        type("Amount", text = "3000")
        waitFor("₹3,000 loan given to Meena")
        type("Amount", "Meena", "3500")
        waitFor("₹3,500")

        rowAction("Ravi", "Record repayment")
        waitFor("Ravi still owes ₹5,000.")
        ui.onNode(hasSetTextAction() and hasText("Amount")).performTextReplacement("6000")
        waitFor("That is more than the ₹5,000 still owed.")
        ui.onNodeWithText("Save").assertIsNotEnabled()
        ui.onNode(hasSetTextAction() and hasText("Amount")).performTextReplacement("2000")
        tap("Save")
        waitFor("₹2,000 repayment recorded")
        rowAction("Ravi", "Delete")
        tap("Delete")
        waitFor("This loan has repayments and can't be deleted.")
        rowAction("Meena", "Delete")
        tap("Delete")
        waitFor("Loan deleted")
        assertEquals(listOf("Ravi" to 3000.0), seed { getLoans() }.loans.map { it.userName to it.remainingDue })
    }
}
