package com.dalvario.kitchen.print

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dalvario.kitchen.data.api.ApiClient
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showDate
import com.dalvario.kitchen.ui.rupees
import java.io.File

/** Lines on one A4 page (595 × 842 points): 14 points apart below a 50-point top margin. */
private const val LINES_PER_PAGE = 54

/**
 * A merchant's statement of the entries dated [from] to [to] (ISO dates, both included), shared
 * as a PDF; with [withPrint] the same range goes to the print dialog as well.
 */
suspend fun exportStatementPdf(context: Context, account: MerchantAccount, from: String, to: String, withPrint: Boolean) {
    val range = account.copy(entries = account.entries.filter { within(it.date, from, to) })
    val period = "${showDate(from)} to ${showDate(to)}"
    val phone = account.merchant.phone?.takeIf { it.isNotBlank() }?.let { "Phone: $it" }
    val lines = listOfNotNull("Dalvario Kitchen", "Statement, $period", "", account.merchant.name, phone) +
        listOf(amountLine("Balance due", rupees(account.balanceDue)), "", row("Date", "Type", "Item / Mode", "Qty", "Amount")) +
        range.entries.map { entry ->
            val isDelivery = entry.type == "delivery"
            row(showDate(entry.date), if (isDelivery) "Delivery" else "Payment",
                (if (isDelivery) entry.item else entry.mode).orEmpty(), plain(entry.quantity), rupees(entry.amount))
        }
    sharePdf(context, "statement", "Statement of ${account.merchant.name}, $period", lines)
    if (withPrint) printStatement(context, range, period)
}

/**
 * The kitchen's cash from [from] to [to], read from the server: money in (the merchants'
 * payments, a line per mode), money out (salaries paid net, loans given) and the net. Shared as a
 * PDF addressed to the [admins].
 */
suspend fun shareCashFlowPdf(context: Context, organizationName: String, from: String, to: String, admins: List<User>) {
    try {
        val api = ApiClient.getService()
        val payments = api.getPayments(null).payments.filter { within(it.paymentDate, from, to) }
        val salaries = api.getSalary().salary.filter { within(it.paidOn, from, to) }.sumOf { it.netPaid }
        val loans = api.getLoans().loans.filter { within(it.issuedDate, from, to) }.sumOf { it.amount }
        val moneyIn = payments.sumOf { it.amount }
        val period = "${showDate(from)} to ${showDate(to)}"
        val lines = listOf(organizationName, "Cash flow, $period", "", amountLine("Money in", rupees(moneyIn))) +
            payments.groupBy { it.paymentMethod ?: "Other" }.map { (mode, paid) -> amountLine("  $mode", rupees(paid.sumOf { it.amount })) } +
            listOf(
                "", amountLine("Money out", rupees(salaries + loans)),
                amountLine("  Salaries paid (net)", rupees(salaries)), amountLine("  Loans given", rupees(loans)),
                "", amountLine("Net", rupees(moneyIn - salaries - loans)),
            )
        sharePdf(context, "cash-flow", "$organizationName cash flow, $period", lines, admins.mapNotNull { it.email })
    } catch (error: Exception) {
        Toast.makeText(context, "The cash flow could not be made: ${error.message}", Toast.LENGTH_LONG).show()
    }
}

/** Whether [date] (an ISO date, or a stamp that starts with one) falls from [from] to [to]; no date doesn't. */
private fun within(date: String?, from: String, to: String) = date.orEmpty().take(10) in from..to

/** A statement row in fixed-width columns. */
private fun row(date: String, type: String, what: String, quantity: String, amount: String) =
    date.padEnd(13) + type.padEnd(10) + what.padEnd(16) + quantity.padStart(5) + amount.padStart(12)

/** A label with its amount on the right. */
private fun amountLine(label: String, amount: String) = label.padEnd(28) + amount.padStart(14)

/**
 * Draws [lines] into a PDF in the app's cache and offers it with the share sheet, with [title] as
 * the subject and [emails] as the addressees.
 */
private fun sharePdf(context: Context, name: String, title: String, lines: List<String>, emails: List<String> = emptyList()) {
    val paint = Paint().apply { typeface = Typeface.MONOSPACE; textSize = 10f }
    val document = PdfDocument()
    lines.chunked(LINES_PER_PAGE).forEachIndexed { index, pageLines ->
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
        pageLines.forEachIndexed { n, line -> page.canvas.drawText(line, 40f, 50f + n * 14f, paint) }
        document.finishPage(page)
    }
    val file = File(context.cacheDir, "pdf/$name.pdf").apply { parentFile?.mkdirs() }
    try {
        file.outputStream().use { document.writeTo(it) }
    } finally {
        document.close()
    }
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.files", file))
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_EMAIL, emails.toTypedArray())
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, title))
}
