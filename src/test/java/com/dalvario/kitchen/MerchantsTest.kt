package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 9: merchants. */
class MerchantsTest : KitchenUi() {
    /** Types [text] into the grid cell being typed in and saves it with ✓. */
    private fun enter(text: String) {
        ui.onNode(hasSetTextAction() and isFocused()).performTextReplacement(text)
        ui.onNodeWithText("✓").performClick()
        settle()
    }

    /** Opens the actions of the grid row showing [text] from its number, and picks [action]. */
    private fun rowAction(text: String, action: String) {
        val y = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        ui.onNode(SemanticsMatcher("row menu of $text") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Row menu" && y in it.boundsInRoot.top..it.boundsInRoot.bottom
        }).performClick()
        tap(action)
    }

    @Test
    fun addEditDeactivateActivateAndOpenTheStatement() {
        signIn()
        tab("Merchants").performClick()
        waitFor("No merchants yet", substring = true)
        tap("+ Add")
        enter("Shop One")
        waitFor("Merchant added")
        tap("+ Add")
        enter("Cafe Two")
        waitFor("Cafe Two")
        tap("Shop One")
        tap("Shop One")
        enter("Shop 1")
        waitFor("Shop 1")
        tap("Cafe Two")
        tap("Cafe Two")
        enter("")
        waitFor("A merchant needs a name.")
        rowAction("Shop 1", "Deactivate")
        tap("Deactivate")
        waitFor("Shop 1 deactivated")
        assertEquals(0, seed { getUsers() }.users.first { it.name == "Shop 1" }.isActive)
        rowAction("Shop 1", "Activate")
        waitFor("Shop 1 activated")
        rowAction("Cafe Two", "Statement")
        waitFor("Statement")
        assertEquals(listOf("Cafe Two", "Shop 1"), seed { getUsers() }.users.filter { it.isMerchant && it.active }.map { it.name }.sorted())
    }
}
