package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 10: a merchant's statement. */
@Config(shadows = [PrintedPage::class])
class StatementTest : KitchenUi() {
    /** The rows of the sheet on top: each row's cells after its number, [perRow] nodes a row. */
    private fun rows(perRow: Int) = ui.onAllNodes(hasScrollToNodeAction()).onLast().fetchSemanticsNode().children
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it != "▾" && it != "*" }.joinToString("") }
        .chunked(perRow)

    /** Opens the row menu of row [row] of the sheet on top and picks [action]. */
    private fun rowAction(row: Int, perRow: Int, action: String) {
        val id = ui.onAllNodes(hasScrollToNodeAction()).onLast().fetchSemanticsNode().children[row * perRow].id
        ui.onNode(SemanticsMatcher("row $row") { it.id == id }).performSemanticsAction(SemanticsActions.OnClick)
        ui.onNode(hasText(action) and hasAnyAncestor(isPopup())).performClick()
        ui.waitForIdle()
    }

    @Test
    fun statementListsNewestFirstWithTheBalanceAndPrints() {
        callsOnMainLooper()
        val now = LocalDate.now()
        seed {
            createUser(mapOf("name" to "Shop One", "phone" to "98450 12345"))
            createProduct(mapOf("name" to "Idli", "price" to 10))
            createProduct(mapOf("name" to "Vada", "price" to 8))
            val shop = getUsers().users.first { it.name == "Shop One" }.id
            val products = getProducts().products.associate { it.name to it.id }
            suspend fun deliver(daysAgo: Long, vararg lines: Pair<String, Int>) = createOrder(mapOf(
                "userId" to shop, "deliveryDate" to now.minusDays(daysAgo).toString(), "deliveryStatus" to "delivered",
                "items" to lines.map { (item, qty) -> mapOf("productId" to products.getValue(item), "quantity" to qty) },
            )).orderId
            deliver(10, "Idli" to 10)
            createPayment(mapOf("userId" to shop, "amount" to 60, "paymentMethod" to "UPI", "paymentDate" to now.minusDays(5).toString()))
            deliver(2, "Idli" to 5, "Vada" to 5)
        }
        signIn()
        tab("Merchants").performClick()
        waitFor("Shop One")
        rowAction(0, 10, "Statement")
        waitFor("Balance due ₹130")
        val day = { daysAgo: Long -> now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)) }
        assertEquals(
            listOf(
                listOf("1", day(2), "Delivery", "Idli", "5", "₹50"),
                listOf("2", day(2), "Delivery", "Vada", "5", "₹40"),
                listOf("3", day(5), "Payment", "UPI", "", "₹60"),
                listOf("4", day(10), "Delivery", "Idli", "10", "₹100"),
            ),
            rows(6),
        )

        val statement = printed { tap("Print statement") }
        listOf("Shop One", "Balance due</span><span>₹130", "<td>UPI</td>", "<td class=\"n\">₹60</td>")
            .forEach { assertTrue(it, statement.contains(it)) }
        assertTrue(statement.indexOf("Vada") < statement.indexOf("UPI"))

        // The oldest delivery's slip: ₹100 due right after it, nothing before.
        val slip = printed { rowAction(3, 6, "Print slip") }
        listOf("Shop One", "<td>Idli</td><td class=\"n\">10</td>", "Previous balance</span><span>₹0", "Total due</span><span>₹100")
            .forEach { assertTrue(it, slip.contains(it)) }
        assertTrue(!slip.contains("Vada"))
    }
}
