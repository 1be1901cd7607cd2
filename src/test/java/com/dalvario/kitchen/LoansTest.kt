/*
 * Walks the Loans screen with two seeded employees. A loan is added for each from the add row by
 * choosing the staff member and typing an amount, and one amount is then edited. A repayment
 * dialog refuses an amount above what is owed and then records a partial repayment. Deleting is
 * refused for the repaid loan but allowed for the untouched one, and the test ends by reading
 * loans from the server.
 */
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
    @Test
    fun addEditRepayAndDeleteOnlyWhileNothingIsRepaid() {
        seed {
            createUser(mapOf("name" to "Ravi", "account_type" to "employee"))
            createUser(mapOf("name" to "Meena", "account_type" to "employee"))
        }
        signIn()
        menu("Loans")
        waitFor("No loans yet. Tap + Add to add one.")
        tap("+ Add")
        // With no row given, cell targets the add row; tapping its Staff cell opens a list of the
        // seeded names.
        cell("Staff").performClick()
        tap("Ravi")
        type("Amount", text = "5000")
        waitFor("₹5,000 loan given to Ravi")
        cell("Staff").performClick()
        tap("Meena")
        type("Amount", text = "3000")
        waitFor("₹3,000 loan given to Meena")
        // Edits the second loan from 3000 to 3500, while it still has no repayment, so it stays
        // deletable later.
        type("Amount", "Meena", "3500")
        waitFor("₹3,500")

        rowAction("Ravi", "Record repayment")
        waitFor("Ravi still owes ₹5,000.")
        // 6000 is more than the 5000 owed, so a warning shows and Save stays disabled; 2000 is
        // then accepted.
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
        // Only the repaid loan survives, with 5000 less the 2000 repayment leaving 3000.0 due.
        assertEquals(listOf("Ravi" to 3000.0), seed { getLoans() }.loans.map { it.userName to it.remainingDue })
    }
}
