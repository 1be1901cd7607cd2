/*
 * Drives the Deliveries tab end to end. It seeds two merchants, three items, a special Idli price
 * for Shop One and one delivered order for Cafe Two. It then adds a delivery through the add row,
 * edits the seeded order's cells, deletes one of its lines and prints slips, checking the stored
 * order and the printed page after each step. `SheetRows` reads the grid as rows of cells without
 * the row number, so Date is column 0, and column -1 is the row number, whose tap opens the row's
 * actions.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 7: Deliveries. */
@Config(shadows = [PrintedPage::class])
class DeliveriesTest : KitchenUi() {
    /**
     * Each grid row has seven cells: the row number, then Date, Merchant, Item, Qty, Amount and
     * Rate.
     */
    private val perRow = 7 // the row number, then Date, Merchant, Item, Qty, Amount, Rate

    private val sheet = SheetRows(this, perRow)

    /**
     * Matching only inside a popup skips grid cells that already show the same text, such as a row
     * reading "Shop One".
     */
    private fun pick(text: String) {
        ui.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()
        settle()
    }

    /**
     * Returns -1 when no row matches. Index 1 is the merchant and index 2 the item, because the
     * row number is left out.
     */
    private fun rowOf(merchant: String, item: String) = sheet.rows().indexOfFirst { it[1] == merchant && it[2] == item }

    /**
     * Reads the order back through the API rather than the screen.
     */
    private fun order(id: Int) = seed { getOrders(null).orders.first { it.id == id } }

    @Test
    fun deliveriesAddWithTheSpecialRateThenEditDeleteAndPrint() {
        callsOnMainLooper()
        val twoDaysAgo = LocalDate.now().minusDays(2)
        // `seed` returns its block's last value, so `seeded` is the Cafe Two order's id.
        val seeded = seed {
            createUser(mapOf("name" to "Shop One", "phone" to "98450 12345"))
            createUser(mapOf("name" to "Cafe Two"))
            listOf("Idli" to 10, "Vada" to 8, "Dosa" to 20).forEach { (name, price) ->
                createProduct(mapOf("name" to name, "price" to price, "stock_quantity" to 100))
            }
            val shop = getUsers().users.first { it.name == "Shop One" }.id
            val products = getProducts().products.associate { it.name to it.id }
            // Shop One pays 9 for Idli instead of the list price of 10, so the Rate cell should
            // show ₹9.
            setPrice(shop, mapOf("product_id" to products.getValue("Idli"), "custom_price" to 9))
            createOrder(mapOf("userId" to getUsers().users.first { it.name == "Cafe Two" }.id,
                "deliveryDate" to twoDaysAgo.toString(), "deliveryStatus" to "delivered",
                "items" to listOf(mapOf("productId" to products.getValue("Idli"), "quantity" to 5),
                    mapOf("productId" to products.getValue("Vada"), "quantity" to 3)))).orderId
        }
        signIn()
        tab("Deliveries").performClick()
        waitFor("Cafe Two")

        tap("+ Add")
        // Row 2 is the add row, below the seeded order's Idli and Vada lines.
        sheet.click(2, 1)
        pick("Shop One")
        sheet.click(2, 2)
        pick("Idli")
        assertEquals("₹9", sheet.rows()[2][5])
        // A quantity of 0 creates no order, so only the seeded order exists.
        sheet.type(2, 3, "0")
        assertEquals(1, seed { getOrders(null).orders.size })
        // Twelve at ₹9 gives ₹108. Shop One had no earlier orders, so the previous balance is ₹0.
        sheet.type(2, 3, "12")
        waitFor("Delivery saved")
        val slip = printed { tap("Print slip") }
        listOf("Shop One", "98450 12345", "Idli", "₹9", "₹108", "Previous balance</span><span>₹0", "Total due</span><span>₹108")
            .forEach { assertTrue(it, slip.contains(it)) }

        // Swapping Idli for Dosa and setting quantity 6 at rate 11 gives 66. The untouched Vada
        // line adds 3 × 8 = 24, for a total of 90.
        sheet.click(rowOf("Cafe Two", "Idli"), 2)
        pick("Dosa")
        sheet.type(rowOf("Cafe Two", "Dosa"), 3, "6")
        sheet.type(rowOf("Cafe Two", "Dosa"), 5, "11")
        sheet.click(rowOf("Cafe Two", "Dosa"), 0)
        val threeDaysAgo = twoDaysAgo.minusDays(1)
        typeInPicker(threeDaysAgo)
        settle()
        // Changing the merchant moves the whole order, so its rows are then found under Shop One.
        sheet.click(rowOf("Cafe Two", "Dosa"), 1)
        pick("Shop One")
        val edited = order(seeded)
        assertEquals(threeDaysAgo.toString(), edited.deliveryDate)
        assertEquals("Shop One", edited.userName)
        assertEquals(listOf("Dosa" to 6, "Vada" to 3), edited.items.orEmpty().map { it.productName to it.quantity })
        assertEquals(66.0 + 24.0, edited.totalAmount, 0.001)

        // The Delete action asks first, and the dialog's own Delete button confirms it.
        sheet.click(rowOf("Shop One", "Vada"), -1)
        pick("Delete")
        ui.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Delivery row deleted")
        assertEquals(listOf("Dosa"), order(seeded).items.orEmpty().map { it.productName })

        val printed = printed {
            // The slip number is the seeded order's id, and the deleted Vada line must not be
            // printed.
            sheet.click(rowOf("Shop One", "Dosa"), -1)
            pick("Print slip")
        }
        listOf("Slip no. $seeded", "Shop One", "Dosa", "₹11", "₹66").forEach { assertTrue(it, printed.contains(it)) }
        assertTrue(!printed.contains("Vada"))
    }
}
