/*
 * Checks grid behaviour on the Payments, Merchants and Loans screens using seeded merchants,
 * payments, employees and loans. It adds a payment through the add row with a menu pick, the date
 * picker and the required mark, sets a Bool cell through its Yes/No menu, and filters rows by
 * search text. `pick` clicks the last node holding the text, which passes over a grid cell that
 * already shows the same choice.
 */
package com.dalvario.kitchen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.toSize
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 18: the grid. */
class GridTest : KitchenUi() {
    private fun pick(choice: String) {
        ui.onAllNodesWithText(choice).onLast().performClick()
        settle()
    }

    @Test
    fun searchTotalsRequiredMarksAndPickedCells() {
        // The seed block's last value is the pair of merchant ids, destructured into `sun` and
        // `moon`.
        val (sun, moon) = seed {
            createUser(mapOf("name" to "Hotel Sun"))
            createUser(mapOf("name" to "Cafe Moon"))
            val ids = getUsers().users.let { u -> u.first { it.name == "Hotel Sun" }.id to u.first { it.name == "Cafe Moon" }.id }
            createPayment(mapOf("user_id" to ids.first, "amount" to 250, "payment_date" to "2025-03-01"))
            createPayment(mapOf("user_id" to ids.second, "amount" to 100, "payment_date" to "2025-03-02"))
            listOf("Ravi", "Meena").forEach { name ->
                createUser(mapOf("name" to name, "account_type" to "employee"))
                createLoan(mapOf("user_id" to getUsers().users.first { it.name == name }.id, "amount" to 500))
            }
            ids
        }
        signIn()
        waitFor("Merchants")
        tab("Payments").performClick()
        // The two seeded payments, 250 and 100, total ₹350.
        waitFor("₹350")

        // The add row: a merchant picked from its menu marks the amount as still needed.
        cellAt("Merchant", 3).performClick()
        pick("Cafe Moon")
        // Once the merchant is picked, a single required mark is left, on the amount.
        ui.onAllNodesWithText("*").assertCountEquals(1)
        // The first of the current month, picked through the date dialog.
        val first = LocalDate.now().withDayOfMonth(1)
        cellAt("Date", 3).performClick()
        // The picker is wider than Robolectric's small screen and misses taps on its days: its click action.
        ui.onNode(hasText(first.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        tap("OK")
        // The first tap selects the amount cell and the second starts typing, since a tap on the
        // selected cell opens the edit box.
        tap("*")
        tap("*")
        ui.onNode(hasSetTextAction()).performTextReplacement("40")
        // Done commits the typed amount, and the total rises from 350 to 390.
        ui.onNode(hasSetTextAction()).performImeAction()
        settle()
        waitFor("₹390")
        val added = seed { getPayments(null).payments.first { it.amount == 40.0 } }
        // Only the first ten characters of the stored date are compared, the `YYYY-MM-DD` part.
        assertEquals(moon to first.toString(), added.userId to added.paymentDate?.take(10))

        // A Bool cell: Hotel Sun's Active set to No.
        tab("Merchants").performClick()
        waitFor("Hotel Sun")
        showColumn("Active")
        cellAt("Active", 2).performClick()
        pick("No")
        // The change is read back from the server, not from the screen.
        assertEquals(false, seed { getUsers().users.first { it.id == sun }.active })

        // Search keeps only the rows holding the text.
        menu("Loans")
        waitFor("Ravi")
        // The search box is the only text-input node on the Loans screen at this point.
        ui.onNode(hasSetTextAction()).performTextInput("Meena")
        ui.waitForIdle()
        ui.onAllNodesWithText("Ravi").assertCountEquals(0)
        // Ravi's rows are gone, while Meena's name still appears in two nodes.
        ui.onAllNodesWithText("Meena").assertCountEquals(2)
    }
}
