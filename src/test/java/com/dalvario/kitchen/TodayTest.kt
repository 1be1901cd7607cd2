/*
 * Seeds two merchants, two items with stock, three past deliveries on today's weekday and one
 * payment today. It then checks Today's figures: the cooking plan from the last two same weekdays,
 * this month's sales and collections, what each merchant owes, and stock. row() scrolls the single
 * sheet to a text and compares the start of a row, so rows in every section are checked the same
 * way.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 6: Today. */
class TodayTest : KitchenUi() {
    /** Scrolls Today's sheet to [scroll]; asserts a row there that starts with [cells]. */
    private fun row(vararg cells: String, scroll: String = cells[0]) {
        val sheet = ui.onNode(hasScrollToNodeAction())
        sheet.performScrollToNode(hasText(scroll))
        val rows = sheet.fetchSemanticsNode().children
            .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text } }
            .chunked(7).map { it.drop(1) }
        // Only the first cells.size cells must match, so trailing columns are not checked.
        assertTrue("${cells.toList()} in $rows", rows.any { it.take(cells.size) == cells.toList() })
    }

    @Test
    fun todayPlansCookingCollectingAndStockAndOpensAStatement() {
        val now = LocalDate.now()
        seed {
            createUser(mapOf("name" to "Shop One", "phone" to "98450 12345", "payment_terms" to "30 days"))
            createUser(mapOf("name" to "Cafe Two"))
            createProduct(mapOf("name" to "Idli", "unit" to "plate", "price" to 10, "stock_quantity" to 42))
            createProduct(mapOf("name" to "Vada", "unit" to "piece", "price" to 8, "stock_quantity" to 30))
            val users = getUsers().users
            val products = getProducts().products
            suspend fun deliver(who: String, weeksAgo: Long, vararg lines: Pair<String, Int>) = createOrder(mapOf(
                "userId" to users.first { it.name == who }.id,
                "deliveryDate" to now.minusWeeks(weeksAgo).toString(),
                "deliveryStatus" to "delivered",
                "items" to lines.map { (item, qty) -> mapOf("productId" to products.first { it.name == item }.id, "quantity" to qty) },
            ))
            // Deliveries whole weeks back fall on the same weekday, which is what the plan
            // averages over.
            deliver("Shop One", 1, "Idli" to 20, "Vada" to 10)
            deliver("Shop One", 2, "Idli" to 20, "Vada" to 6)
            deliver("Cafe Two", 1, "Vada" to 4)
            createPayment(mapOf("userId" to users.first { it.name == "Shop One" }.id, "amount" to 100, "paymentDate" to now.toString()))
        }
        signIn()
        val weekday = now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        waitFor("Based on the last 2 ${weekday}s.")
        // This month's deliveries: ₹312 a week ago and ₹248 two weeks ago, when those fall in this month.
        val sent = listOf(1L to 312, 2L to 248).filter { YearMonth.from(now.minusWeeks(it.first)) == YearMonth.now() }.sumOf { it.second }
        // ₹100 is today's payment. ₹460 is Shop One's 280 + 248 - 100 = 428 plus Cafe Two's 32.
        listOf("₹$sent", "₹100", "₹460").forEach { waitFor(it) }
        // Idli: the average of 20 and 20 is 20, stock is 42 less 40 delivered, which leaves 2, and
        // 20 - 2 = 18 to cook.
        row("Idli", "plate", "20", "2", "18")
        // Vada: (10 + 4 + 6) / 2 = 10 planned, stock is 30 - 20 = 10, so 0 to cook.
        row("Vada", "piece", "10", "10", "0")
        // Shop One paid today, so the last column shows no overdue mark.
        row("Shop One", "98450 12345", "₹428", "30 days", now.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)), "")
        // Cafe Two never paid, so it is marked overdue.
        row("Cafe Two", "", "₹32", "", "Never", "Overdue")
        // The stock row, found by scrolling to 1.43: 2 left at 1.43 a day lasts 2 / 1.43 ≈ 1.4
        // days.
        row("Idli", "plate", "2", "1.43", "1.4", scroll = "1.43")
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Shop One"))
        // Clicking a merchant's name on Today opens that merchant's statement.
        ui.onNodeWithText("Shop One").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Statement")
        // The statement's own content is checked in StatementTest.
    }
}
