/*
 * Tests the special prices screen with two seeded merchants and two items. Each price is added
 * through the add row by picking a merchant and an item from its dropdowns and typing a price. The
 * test checks that a repeat merchant–item pair is refused, that a negative price is rejected and a
 * valid one saved, and that a row can be deleted. It finishes by reading the server's list. The
 * grid pans sideways, so each helper first brings its column into view.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 15: special prices. */
class PricesTest : KitchenUi() {
    /** Picks [choice] from the menu of the add row's [nth] dropdown. */
    private fun pick(nth: Int, choice: String) {
        // Dropdown 0 is the merchant's and 1 the item's, so the matching column is panned into
        // view before the ▾ is tapped.
        showColumn(if (nth == 0) "Merchant" else "Item")
        ui.onAllNodesWithText("▾")[nth].performClick()
        // The chosen name can also show in rows already listed, so the last match is taken as the
        // menu entry.
        ui.onAllNodesWithText(choice).onLast().performClick()
        ui.waitForIdle()
    }

    /** Types [text] into the special price cell showing [shown]: a tap selects it, a tap on the selected cell starts typing. */
    private fun typeIn(shown: String, text: String) {
        showColumn("Special price")
        tap(shown)
        // The first tap may only select the cell; the second starts typing only if no text field
        // opened.
        if (ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) tap(shown)
        ui.onNode(hasSetTextAction()).performTextReplacement(text)
        ui.onNode(hasSetTextAction()).performImeAction()
        settle()
    }

    private fun addPrice(merchant: String, item: String, price: String) {
        pick(0, merchant)
        pick(1, item)
        // The add row's price cell shows "*" until a price is typed.
        typeIn("*", price)
    }

    @Test
    fun addChangeAndDeleteSpecialPricesAndARepeatPairIsRefused() {
        seed {
            createUser(mapOf("name" to "Hotel Sun"))
            createUser(mapOf("name" to "Cafe Moon"))
            createProduct(mapOf("name" to "Biryani", "price" to 120))
            createProduct(mapOf("name" to "Dosa", "price" to 60))
        }
        signIn()
        waitFor("Merchants")
        menu("Special prices")
        waitFor("No special prices", substring = true)
        addPrice("Hotel Sun", "Biryani", "100")
        // The row shows both the ₹100 special price and the item's ₹120 list price.
        waitFor("₹100")
        waitFor("₹120")
        addPrice("Cafe Moon", "Dosa", "55")
        waitFor("₹55")
        // Same pair as the first row, so it must be refused with a pointer to that row.
        addPrice("Hotel Sun", "Biryani", "90")
        waitFor("Hotel Sun already has a special price for Biryani. Change it in that row.")

        // -5 is refused with a message, then 95 replaces the 100.
        typeIn("₹100", "-5")
        waitFor("Special price must be a number, 0 or more.", substring = true)
        typeIn("₹100", "95")
        waitFor("₹95")

        // Rows go by merchant: Cafe Moon first.
        ui.onNode(hasText("1") and clickLabel("Row menu")).performClick()
        // The first Delete is the row menu's choice, the second confirms it.
        tap("Delete")
        tap("Delete")
        waitFor("Special price removed")
        val left = seed { getPrices().pricing }
        // Cafe Moon's row was removed, leaving the edited Biryani price of 95.0.
        assertEquals(listOf(Triple("Hotel Sun", "Biryani", 95.0)), left.map { Triple(it.merchantName, it.productName, it.customPrice) })
    }
}
