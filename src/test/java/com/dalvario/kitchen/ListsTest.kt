/*
 * Exercises the dropdown choices screen, where each list has a column and its values fill the rows
 * in order, with an add row after the last value. It checks that edits reach the server and show
 * in the Merchants sheet. The private type helper taps a cell, taps again only if no text field
 * opened, replaces the text and saves with the IME action. act selects a cell by its value, then
 * opens that row number's menu. choices reads a list straight from the server through seed, and
 * waitForChoices polls it so each reorder and delete is confirmed on the server.
 */
package com.dalvario.kitchen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 16: dropdown choices. */
class ListsTest : KitchenUi() {
    /** A tap selects the cell, a tap on the selected cell starts typing; Done saves. */
    private fun type(cell: SemanticsNodeInteraction, text: String) {
        cell.performClick()
        // A tap on an unselected cell only selects it, so a second tap is needed only when no text
        // field has opened yet.
        if (ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) cell.performClick()
        ui.onNode(hasSetTextAction()).performTextReplacement(text)
        ui.onNode(hasSetTextAction()).performImeAction()
        settle()
    }

    /** The row's action [action] for the list of the cell showing [value]. */
    private fun act(value: String, row: Int, action: String) {
        tap(value)
        rowMenuOf(row).performClick()
        tap(action)
        ui.waitForIdle()
    }

    private fun choices(list: String) = seed { getOptions().options.filter { it.list == list }.map { it.value } }

    /** Waits until the server holds [expected] as the choices of [list], in that order, and the app has reloaded them. */
    private fun waitForChoices(list: String, vararg expected: String) = ui.waitUntil("$list is ${expected.toList()}", 10_000) {
        // Idling inside the condition lets the app finish its reload between polls of the server.
        ui.waitForIdle()
        choices(list) == expected.toList()
    }

    @Test
    fun addRenameMoveAndDeleteChoicesThatShowInTheSheetsDropdowns() {
        // Needed here so that waiting for idle also covers the reloads that follow each move and
        // delete.
        callsOnMainLooper()
        seed {
            createOption(mapOf("list" to "area", "value" to "North"))
            createOption(mapOf("list" to "area", "value" to "South"))
        }
        signIn()
        waitFor("Merchants")
        menu("Dropdown choices")
        waitFor("North")
        // The merchant type list starts empty, so row 1 is its add row and, after "Hotel", row 2
        // is. The area list holds two values, so its add row is 3.
        type(cellAt("Merchant type", 1), "Hotel")
        waitFor("Hotel")
        type(cellAt("Merchant type", 2), "Shop")
        type(cellAt("Area", 3), "East")
        waitFor("East")
        assertEquals(listOf("Hotel", "Shop"), choices("merchant_type"))

        // A blank value is refused with a hint to use the row menu, and the value stays, so it can
        // still be renamed next.
        type(ui.onNodeWithText("South"), "")
        waitFor("To remove a value, tap its row number and choose Delete.")
        type(ui.onNodeWithText("South"), "Southside")
        waitFor("Southside")

        // After the rename the order is North, Southside, East. Moving East (row 3) up gives
        // North, East, Southside, and moving North (row 1) down then gives East, North, Southside.
        act("East", 3, "Move up")
        waitForChoices("area", "North", "East", "Southside")
        act("North", 1, "Move down")
        waitForChoices("area", "East", "North", "Southside")
        // Shop sits in row 2 of the merchant type list; the second Delete confirms the removal.
        act("Shop", 2, "Delete")
        tap("Delete")
        waitForChoices("merchant_type", "Hotel")

        back()
        tab("Merchants").performClick()
        // The first ▾ on the Merchants sheet must list the area values as reordered above.
        ui.onAllNodesWithText("▾")[0].performClick()
        listOf("East", "North", "Southside").forEach { waitFor(it) }
    }
}
