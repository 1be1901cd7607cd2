/*
 * Drives the Items tab end to end through the shared KitchenUi helpers. It adds two items from the
 * empty list through the grid's add row and edits one price. It adds stock through a dialog that
 * refuses non-numeric input, then deactivates, reactivates and deletes the second item. Finally it
 * checks the server's product list directly through seed. Each step waits for a message or text to
 * show, so the grid has reloaded before it is touched again.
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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 11: items. */
class ItemsTest : KitchenUi() {
    @Test
    fun addEditAddStockDeactivateActivateAndDelete() {
        signIn()
        tab("Items").performClick()
        waitFor("No items yet", substring = true)
        tap("+ Add")
        enter("Idli")
        type("Price", text = "40")
        waitFor("Item added")
        tap("+ Add")
        enter("Vada")
        type("Price", text = "25")
        waitFor("Vada")
        // Passing a row name edits that existing row's Price cell instead of the add row; the list
        // then shows the new price as ₹45.
        type("Price", "Idli", "45")
        waitFor("₹45")

        rowAction("Idli", "Add stock")
        // "ten" must leave Save disabled; replacing it with "10" on an item with no stock gives
        // the preview "New total: 10".
        ui.onNode(hasSetTextAction() and hasText("How much was added")).performTextInput("ten")
        ui.onNodeWithText("Save").assertIsNotEnabled()
        ui.onNode(hasSetTextAction() and hasText("How much was added")).performTextReplacement("10")
        waitFor("New total: 10")
        tap("Save")
        waitFor("Added 10 to Idli")

        rowAction("Vada", "Deactivate")
        tap("Deactivate")
        // waitFor can only wait for text to appear, so the return to active is checked below by
        // waiting for every "No" to vanish.
        waitFor("No")
        rowAction("Vada", "Activate")
        ui.waitUntil("Vada is active", 10_000) { ui.onAllNodesWithText("No").fetchSemanticsNodes().isEmpty() }
        rowAction("Vada", "Delete")
        tap("Delete")
        waitFor("Vada deleted")
        // Only one item should remain, with the edited price 45.0 and the 10 added as stock.
        assertEquals(listOf(Triple("Idli", 45.0, 10)), seed { getProducts() }.products.map { Triple(it.name, it.price, it.stockQuantity) })
    }
}
