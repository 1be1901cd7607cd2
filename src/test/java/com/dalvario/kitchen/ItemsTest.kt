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
        type("Price", "Idli", "45")
        waitFor("₹45")

        rowAction("Idli", "Add stock")
        ui.onNode(hasSetTextAction() and hasText("How much was added")).performTextInput("ten")
        ui.onNodeWithText("Save").assertIsNotEnabled()
        ui.onNode(hasSetTextAction() and hasText("How much was added")).performTextReplacement("10")
        waitFor("New total: 10")
        tap("Save")
        waitFor("Added 10 to Idli")

        rowAction("Vada", "Deactivate")
        tap("Deactivate")
        waitFor("No")
        rowAction("Vada", "Activate")
        ui.waitUntil("Vada is active", 10_000) { ui.onAllNodesWithText("No").fetchSemanticsNodes().isEmpty() }
        rowAction("Vada", "Delete")
        tap("Delete")
        waitFor("Vada deleted")
        assertEquals(listOf(Triple("Idli", 45.0, 10)), seed { getProducts() }.products.map { Triple(it.name, it.price, it.stockQuantity) })
    }
}
