/*
 * Covers the Merchants tab: adds two merchants through the add row, renames one and checks that an
 * empty name is refused. It then deactivates and reactivates a merchant and opens a statement,
 * confirming the results on the server through seed.
 */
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

    @Test
    fun addEditDeactivateActivateAndOpenTheStatement() {
        signIn()
        tab("Merchants").performClick()
        waitFor("No merchants yet", substring = true)
        tap("+ Add")
        enter("Shop One")
        settle()
        waitFor("Merchant added")
        tap("+ Add")
        enter("Cafe Two")
        settle()
        waitFor("Cafe Two")
        // The first tap selects the name cell and the second starts typing, since enter types into
        // the focused text field.
        tap("Shop One")
        tap("Shop One")
        enter("Shop 1")
        settle()
        waitFor("Shop 1")
        tap("Cafe Two")
        tap("Cafe Two")
        // An empty name is refused, so the merchant keeps its name, as the last assertion expects.
        enter("")
        settle()
        waitFor("A merchant needs a name.")
        rowAction("Shop 1", "Deactivate")
        tap("Deactivate")
        waitFor("Shop 1 deactivated")
        // The server reports the flag as 0 straight after deactivation.
        assertEquals(0, seed { getUsers() }.users.first { it.name == "Shop 1" }.isActive)
        rowAction("Shop 1", "Activate")
        waitFor("Shop 1 activated")
        rowAction("Cafe Two", "Statement")
        waitFor("Statement")
        // Sorted so that the check does not depend on the server's order.
        assertEquals(listOf("Cafe Two", "Shop 1"), seed { getUsers() }.users.filter { it.isMerchant && it.active }.map { it.name }.sorted())
    }
}
