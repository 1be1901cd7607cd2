/*
 * Follows one staff member through the Staff tab. The steps are: added with a login, renamed,
 * given two loans, paid a salary less a loan deduction, then a repayment, a password reset,
 * deactivation and reactivation. It ends with a sign-in using the new password. dialog() opens a
 * row action on the row named Ravi K, so it only works after the rename.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 12: staff, with their logins, salary and loans. */
class StaffTest : KitchenUi() {

    /** A dialog's text field, by its label. */
    private fun field(label: String): SemanticsNodeInteraction = ui.onNode(hasSetTextAction() and hasText(label))

    private fun dialog(action: String, vararg fields: Pair<String, String>) {
        rowAction("Ravi K", action)
        // Each pair is a field label and the text to put in that field.
        fields.forEach { (label, text) -> field(label).performTextReplacement(text) }
        tap("Save")
    }

    @Test
    fun addWithALoginEditPayLendRepayAndTheNewLoginSignsIn() {
        callsOnMainLooper()
        signIn()
        tab("Staff").performClick()
        waitFor("No staff yet", substring = true)
        tap("+ Add")
        enter("Ravi")
        waitFor("Login for Ravi")
        field("Login email").performTextReplacement("ravi@kitchen.test")
        field("Password").performTextReplacement("abc")
        // A three-letter password keeps Save disabled; the eight-letter one below enables it.
        ui.onNodeWithText("Save").assertIsNotEnabled()
        field("Password").performTextReplacement("ravi1234")
        tap("Save")
        waitFor("Ravi added to Staff")
        // The name is tapped twice before the new name is entered.
        tap("Ravi")
        tap("Ravi")
        enter("Ravi K")
        waitFor("Ravi K")

        dialog("Give loan", "Amount" to "5000")
        waitFor("₹5,000 loan given to Ravi K")
        dialog("Give loan", "Amount" to "3000")
        waitFor("₹3,000 loan given to Ravi K")
        dialog("Pay salary", "Salary" to "20000", "Loan deduction" to "9000")
        // The loans total 5000 + 3000 = 8000, so a 9000 deduction is refused.
        waitFor("More than the ₹8,000 loan balance.")
        field("Loan deduction").performTextReplacement("1000")
        // A 1000 deduction leaves 20000 - 1000 = 19000 net paid.
        waitFor("Net paid ₹19,000")
        tap("Save")
        waitFor("Salary recorded for Ravi K")
        dialog("Record loan repayment", "Amount" to "4500")
        waitFor("₹4,500 repayment recorded for Ravi K")
        // Sorted by id, the 5000 loan is cleared by the 1000 deduction plus 4000 of the 4500
        // repayment, and the other 500 comes off the 3000 loan, leaving 2500; the older loan is
        // paid off first.
        assertEquals(listOf(0.0, 2500.0), seed { getLoans() }.loans.sortedBy { it.id }.map { it.remainingDue })
        waitFor("₹2,500")

        dialog("Set / reset password", "Password" to "newpass1")
        waitFor("Password changed for Ravi K")
        rowAction("Ravi K", "Deactivate")
        tap("Deactivate")
        waitFor("Ravi K deactivated")
        rowAction("Ravi K", "Activate")
        // Activate needs no confirming tap; the wait ends when no cell shows No anymore.
        ui.waitUntil("Ravi K is active", 10_000) { ui.onAllNodesWithText("No").fetchSemanticsNodes().isEmpty() }

        menu("Sign out")
        // The same running app is reused, and the new password is the one that must work.
        signIn("ravi@kitchen.test", "newpass1", launch = false)
        waitFor("Payments")
        tab("Staff").assertDoesNotExist()
    }
}
