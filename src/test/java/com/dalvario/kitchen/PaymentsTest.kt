/*
 * Tests the Payments sheet and its effect on a merchant's pending balance, first as the admin and
 * then as an employee. seedShops creates two merchants and a ₹10 item. It also adds a delivered
 * order of 50 of that item for one merchant, owing 500, and a ₹50 UPI payment from the other, so
 * the sheet already holds a row. SheetRows reaches cells by row and column. Menu choices are
 * picked inside popups so the same text elsewhere on screen is not matched.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: Payments. */
class PaymentsTest : KitchenUi() {
    /**
     * In the calls below, column 1 is Merchant, 2 is Amount and -1 is the row number, which opens
     * the row menu; rows count from 0, with the add row after the seeded payment.
     */
    private val perRow = 6 // the row number, then Date, Merchant, Amount, Mode, Note

    private val sheet = SheetRows(this, perRow)

    private fun pick(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

    private fun seedShops() = seed {
        createUser(mapOf("name" to "Shop One"))
        createUser(mapOf("name" to "Cafe Two"))
        createProduct(mapOf("name" to "Idli", "price" to 10))
        val users = getUsers().users
        createOrder(mapOf("userId" to users.first { it.name == "Shop One" }.id, "deliveryStatus" to "delivered",
            "items" to listOf(mapOf("productId" to getProducts().products.first().id, "quantity" to 50))))
        createPayment(mapOf("userId" to users.first { it.name == "Cafe Two" }.id, "amount" to 50, "paymentMethod" to "UPI"))
    }

    private fun shopOne() = seed { getUsers().users.first { it.name == "Shop One" } }

    @Test
    fun paymentsAddEditAndDeleteMoveTheMerchantsBalance() {
        seedShops()
        signIn()
        tab("Payments").performClick()
        waitFor("Cafe Two")
        tap("+ Add")
        sheet.click(1, 1)
        pick("Shop One")
        // An amount of 0 must add nothing: the server still holds only the seeded payment.
        sheet.type(1, 2, "0")
        assertEquals(1, seed { getPayments(null).payments.size })
        sheet.type(1, 2, "200")
        waitFor("₹200 received from Shop One")
        // The 500 owed on the order, less the 200 just received.
        assertEquals(300.0, shopOne().pendingBalance, 0.001)
        tab("Merchants").performClick()
        waitFor("₹300")
        tab("Payments").performClick()
        waitFor("Shop One")
        val row = sheet.rows().indexOfFirst { it[1] == "Shop One" }
        // Changing the amount to 250 moves the balance to 500 − 250 = 250.
        sheet.type(row, 2, "250")
        assertEquals(250.0, seed { getPayments(null).payments.first { it.userName == "Shop One" }.amount }, 0.001)
        assertEquals(250.0, shopOne().pendingBalance, 0.001)
        sheet.click(row, -1)
        pick("Delete")
        ui.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Payment deleted")
        // Deleting the payment brings the balance back to the full 500.
        assertEquals(500.0, shopOne().pendingBalance, 0.001)
        assertTrue(sheet.rows().none { "Shop One" in it })
        waitFor("Cafe Two")
    }

    @Test
    fun staffAddAPaymentButCannotChangeOne() {
        seedShops()
        seed { createUser(mapOf("name" to "Ravi", "account_type" to "employee", "email" to "ravi@kitchen.test", "password" to "ravi1234")) }
        signIn("ravi@kitchen.test", "ravi1234")
        tab("Payments").performClick()
        waitFor("Cafe Two")
        tap("+ Add")
        sheet.click(1, 1)
        pick("Shop One")
        sheet.type(1, 2, "100")
        waitFor("₹100 received from Shop One")
        // 500 owed less the employee's 100 payment.
        assertEquals(400.0, shopOne().pendingBalance, 0.001)
        // For staff, two taps on an existing row's Amount must open no text field, and its row
        // number must open no menu.
        sheet.click(0, 2)
        sheet.click(0, 2)
        assertEquals(0, ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        sheet.click(0, -1)
        assertEquals(0, ui.onAllNodes(hasAnyAncestor(isPopup())).fetchSemanticsNodes().size)
    }
}
