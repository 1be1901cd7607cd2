/*
 * Checks a merchant's statement: rows listed newest first, a delivery slip and the statement
 * printed as HTML, a date range exported as a PDF, a From after To refused, and the cash-flow PDF
 * sent to admins. openShopOnesStatement seeds one merchant with activity dated back from now and
 * opens the statement. The expected dates come from the same now, so they follow the day the tests
 * run. printed and sharedPdf read what the registered shadows capture.
 */
package com.dalvario.kitchen

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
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
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 10: a merchant's statement. */
@Config(shadows = [PrintedPage::class, PdfText::class])
class StatementTest : KitchenUi() {
    /** The rows of the sheet on top: each row's cells after its number, [perRow] nodes a row. */
    private fun rows(perRow: Int) = ui.onAllNodes(hasScrollToNodeAction()).onLast().fetchSemanticsNode().children
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it != "▾" && it != "*" }.joinToString("") }
        .chunked(perRow)

    /** Opens the row menu of row [row] of the sheet on top and picks [action]. */
    private fun rowAction(row: Int, perRow: Int, action: String) {
        // A statement can sit over the merchants sheet, so the last sheet with a scroll action is
        // used; child row * perRow is the row-number node, and clicking it opens the row menu.
        val id = ui.onAllNodes(hasScrollToNodeAction()).onLast().fetchSemanticsNode().children[row * perRow].id
        ui.onNode(SemanticsMatcher("row $row") { it.id == id }).performSemanticsAction(SemanticsActions.OnClick)
        // The action is matched only inside a popup, so a button with the same text elsewhere on
        // screen is not hit.
        ui.onNode(hasText(action) and hasAnyAncestor(isPopup())).performClick()
        ui.waitForIdle()
    }

    /**
     * now is read once per test instance, so seeded dates and expected labels always use the same
     * day.
     */
    private val now = LocalDate.now()
    /**
     * The format gives the day, the short English month name and a four-digit year, whatever the
     * device locale.
     */
    private fun day(daysAgo: Long) = now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))

    /** Shop One: Idli 10 ten days back, ₹60 by UPI five days back, Idli 5 and Vada 5 two days back; its statement open. */
    private fun openShopOnesStatement() {
        callsOnMainLooper()
        seed {
            createUser(mapOf("name" to "Shop One", "phone" to "98450 12345"))
            createProduct(mapOf("name" to "Idli", "price" to 10))
            createProduct(mapOf("name" to "Vada", "price" to 8))
            val shop = getUsers().users.first { it.name == "Shop One" }.id
            val products = getProducts().products.associate { it.name to it.id }
            // Posts one delivered order dated daysAgo before now, with one line per item and
            // quantity pair.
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
        // The merchants grid has 10 nodes a row, and row 0 holds Shop One.
        rowAction(0, 10, "Statement")
        // Deliveries come to 10×10 + 5×10 + 5×8 = 190, less the 60 paid, which is 130 due.
        waitFor("Balance due ₹130")
    }

    /** The statement's From or To button that shows [date]. */
    private fun dateButton(date: String) = ui.onNode(hasText(date) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /** A PDF's lines with the columns' padding closed up. */
    private fun List<String>.plain() = map { it.trim().replace(Regex(" {2,}"), " ") }

    @Test
    fun statementListsNewestFirstWithTheBalanceAndPrints() {
        openShopOnesStatement()
        // Statement rows have six nodes: number, date, type, item or mode, quantity and amount.
        // The delivery of two days ago gives one row per item, and the payment's quantity is
        // empty.
        assertEquals(
            listOf(
                listOf("1", day(2), "Delivery", "Idli", "5", "₹50"),
                listOf("2", day(2), "Delivery", "Vada", "5", "₹40"),
                listOf("3", day(5), "Payment", "UPI", "", "₹60"),
                listOf("4", day(10), "Delivery", "Idli", "10", "₹100"),
            ),
            rows(6),
        )

        // The oldest delivery's slip: ₹100 due right after it, nothing before.
        val slip = printed { rowAction(3, 6, "Print slip") }
        // The slip for row 3, the oldest delivery, has nothing before it, so it shows a previous
        // balance of 0 and 100 due.
        listOf("Shop One", "<td>Idli</td><td class=\"n\">10</td>", "Previous balance</span><span>₹0", "Total due</span><span>₹100")
            .forEach { assertTrue(it, slip.contains(it)) }
        // The slip holds only its own delivery, so Vada from the later one must not appear.
        assertTrue(!slip.contains("Vada"))
    }

    @Test
    fun exportAndPrintARangeAndAFromAfterToIsRefused() {
        openShopOnesStatement()
        dateButton(day(10)).performClick()
        // Moving From from 10 to 5 days back leaves out the Idli 10 delivery.
        typeInPicker(now.minusDays(5))
        val (send, pdf) = sharedPdf { tap("Export PDF") }
        assertEquals("application/pdf", send.type)
        // The PDF lists only the rows in range, newest first, while its balance due stays 130, the
        // figure for the whole account.
        assertEquals(
            listOf("Dalvario Kitchen", "Statement, ${day(5)} to ${day(0)}", "", "Shop One", "Phone: 98450 12345",
                "Balance due ₹130", "", "Date Type Item / Mode Qty Amount", "${day(2)} Delivery Idli 5 ₹50",
                "${day(2)} Delivery Vada 5 ₹40", "${day(5)} Payment UPI ₹60"),
            pdf.plain(),
        )

        val statement = printed { tap("Print") }
        listOf("Statement, ${day(5)} to ${day(0)}", "Balance due</span><span>₹130", "<td>UPI</td>", "<td class=\"n\">₹60</td>")
            .forEach { assertTrue(it, statement.contains(it)) }
        // The printed statement also runs newest first and drops the 100 delivery that lies
        // outside the range.
        assertTrue(statement.indexOf("Vada") < statement.indexOf("UPI"))
        assertTrue(!statement.contains("₹100"))

        dateButton(day(0)).performClick()
        // To becomes 6 days back, which is before From at 5 days back.
        typeInPicker(now.minusDays(6))
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Earlier share intents are cleared, so the null check below sees only what this export
        // started.
        app.clearNextStartedActivities()
        tap("Export PDF")
        waitFor("From must be on or before To.")
        assertNull(app.peekNextStartedActivity())
    }

    @Test
    fun cashFlowOfARangeIsSharedWithTheAdmins() {
        // The statement opens first, so the seeding below does not move its range: the header
        // check shows 10 days back to today.
        openShopOnesStatement()
        seed {
            val shop = getUsers().users.first { it.name == "Shop One" }.id
            createPayment(mapOf("userId" to shop, "amount" to 200, "paymentMethod" to "Cash", "paymentDate" to now.minusDays(1).toString()))
            createPayment(mapOf("userId" to shop, "amount" to 100, "paymentMethod" to "Cash", "paymentDate" to now.minusDays(20).toString()))
            createUser(mapOf("name" to "Ravi", "account_type" to "employee"))
            val ravi = getUsers().users.first { it.name == "Ravi" }.id
            createLoan(mapOf("userId" to ravi, "amount" to 5000, "issued_date" to now.minusDays(3).toString()))
            createLoan(mapOf("userId" to ravi, "amount" to 1000, "issued_date" to now.minusDays(30).toString()))
            createSalary(mapOf("employee_id" to ravi, "month" to now.toString().take(7), "salary_amount" to 15000, "loan_deduction" to 1000))
            // Money in is UPI 60 + Cash 200 = 260; the 100 from 20 days back is outside the range.
            // Money out is this month's salary, 15000 - 1000 = 14000 net, plus the 5000 loan,
            // which makes 19000. The 30-day-old loan and the 2020 salary fall outside. Net is 260
            // - 19000 = -18740.
            createSalary(mapOf("employee_id" to ravi, "month" to "2020-01", "salary_amount" to 9000, "paid_on" to "2020-02-01"))
        }
        val (send, pdf) = sharedPdf { tap("Cash flow") }
        // The cash-flow share goes to the admin address and no other.
        assertEquals(listOf(ADMIN), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val lines = pdf.plain()
        listOf("Dalvario Kitchen", "Cash flow, ${day(10)} to ${day(0)}", "Money in ₹260", "UPI ₹60", "Cash ₹200",
            "Money out ₹19,000", "Salaries paid (net) ₹14,000", "Loans given ₹5,000", "Net -₹18,740")
            .forEach { assertTrue("$it in $lines", it in lines) }
    }
}
