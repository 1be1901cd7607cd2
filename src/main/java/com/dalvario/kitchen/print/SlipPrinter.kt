/*
 * Turns a delivery slip or a merchant account into a self-contained HTML page and prints it
 * through Android's print manager. Each public entry point builds its page with a private HTML
 * builder and passes it, with a job name, to printHtml. That function loads the page into a fresh
 * WebView and starts the print job only once the page has finished loading. Text fields are
 * HTML-escaped before they go into the markup, while money and quantities go through shared
 * formatters. The set of loading WebViews is shared across calls and keeps each one reachable
 * until its job is queued.
 */
package com.dalvario.kitchen.print

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.ui.rupees
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showDate

/**
 * Prints a delivery slip through the system print dialog. The slip document
 * is built in HTML and handed to a WebView's print document adapter.
 */
fun printSlip(context: Context, slip: Slip) {
    // The job name carries the slip number, so each slip gets its own job title.
    printHtml(context, "Dalvario slip ${slip.number}", slipHtml(slip))
}

/** Prints a merchant's statement of [account]'s entries, headed with the [period] they cover. */
fun printStatement(context: Context, account: MerchantAccount, period: String = "all time") {
    // The period appears as given after "Statement," in the heading, so the default reads
    // "Statement, all time".
    printHtml(context, "Dalvario statement ${account.merchant.name}", statementHtml(account, period))
}

// Each WebView stays here from its load until its job is handed to the print manager, since
// nothing else holds it while the page loads and it could be collected before printing starts.
private val loadingPages = mutableSetOf<WebView>()

private fun printHtml(context: Context, jobName: String, html: String) {
    // If the print service is missing or is not a PrintManager, this returns without printing and
    // without telling the caller.
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
    val webView = WebView(context)
    // The adapter is created only in onPageFinished, so it is built from the fully loaded page.
    webView.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            printManager.print(
                jobName,
                view.createPrintDocumentAdapter(jobName),
                PrintAttributes.Builder().build(),
            )
            // The WebView is released only after print() has taken its adapter.
            loadingPages -= view
        }
    }
    // The WebView is registered before loading starts, so it is never unreferenced while its page
    // loads.
    loadingPages += webView
    // With no base URL, the page relies only on its inline markup and styles.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
}

/**
 * Escapes HTML special characters, so names, dates and phones show as text rather than as markup.
 */
private fun esc(text: String) = TextUtils.htmlEncode(text)

private fun slipHtml(slip: Slip): String {
    // Builds one row per line in list order, and an empty list leaves only the header row. Only
    // the name is escaped; quantity is an Int and the prices go through rupees.
    val rows = slip.lines.joinToString("") { line ->
        "<tr><td>${esc(line.name)}</td><td class=\"n\">${line.quantity}</td>" +
            "<td class=\"n\">${rupees(line.price)}</td><td class=\"n\">${rupees(line.amount)}</td></tr>"
    }
    // Each balance row appears only when its value is non-null. For example, previousBalance 200.0
    // with totalDue null prints just the previous-balance row, and a slip with neither shows only
    // the delivery total.
    val balance = buildString {
        if (slip.previousBalance != null) {
            append("<div class=\"row\"><span>Previous balance</span><span>${rupees(slip.previousBalance)}</span></div>")
        }
        if (slip.totalDue != null) {
            append("<div class=\"row big\"><span>Total due</span><span>${rupees(slip.totalDue)}</span></div>")
        }
    }
    // A blank phone drops the whole Phone line instead of printing an empty label.
    val phone = if (slip.merchantPhone.isNotBlank()) "<div>Phone: ${esc(slip.merchantPhone)}</div>" else ""
    // The page is 80mm wide with no margins and a centred 72mm body, for narrow roll output.
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8">
        <style>
            @page { margin: 0; size: 80mm auto; }
            body { font-family: monospace; font-size: 11px; width: 72mm; margin: 0 auto; padding: 8px; color: #000; line-height: 1.4; }
            h1 { font-size: 16px; text-align: center; margin: 0 0 2px; }
            .center { text-align: center; }
            hr { border: 0; border-top: 1px dashed #000; margin: 6px 0; }
            table { width: 100%; border-collapse: collapse; }
            th { text-align: left; border-bottom: 1px solid #000; padding: 2px 0; }
            td { padding: 2px 0; vertical-align: top; }
            .n { text-align: right; white-space: nowrap; padding-left: 6px; }
            .row { display: flex; justify-content: space-between; }
            .big { font-size: 13px; font-weight: bold; }
            .sign { margin-top: 36px; border-top: 1px solid #000; padding-top: 3px; text-align: center; }
        </style>
        </head>
        <body>
            <h1>Dalvario Kitchen</h1>
            <div class="center">Delivery slip</div>
            <hr>
            <div class="row"><span>Slip no. ${slip.number}</span><span>${esc(slip.date)}</span></div>
            <hr>
            <div><b>${esc(slip.merchantName)}</b></div>
            $phone
            <hr>
            <table>
                <tr><th>Item</th><th class="n">Qty</th><th class="n">Rate</th><th class="n">Amount</th></tr>
                $rows
            </table>
            <hr>
            <div class="row big"><span>This delivery</span><span>${rupees(slip.total)}</span></div>
            $balance
            <div class="sign">Received by (signature)</div>
        </body>
        </html>
    """.trimIndent()
}

/** The statement of [account]'s entries, headed with the [period] they cover. */
private fun statementHtml(account: MerchantAccount, period: String): String {
    // Rows follow the order of account.entries. Any type other than "delivery" is labelled Payment
    // and shows its mode in place of an item.
    val rows = account.entries.joinToString("") { entry ->
        val isDelivery = entry.type == "delivery"
        // The mode or item may be null, and orEmpty then leaves the cell blank.
        val what = if (isDelivery) entry.item else entry.mode
        "<tr><td>${esc(showDate(entry.date))}</td>" +
            "<td>${if (isDelivery) "Delivery" else "Payment"}</td>" +
            "<td>${esc(what.orEmpty())}</td>" +
            "<td class=\"n\">${plain(entry.quantity)}</td>" +
            "<td class=\"n\">${rupees(entry.amount)}</td></tr>"
    }
    // A null phone and a blank phone both give an empty string, so no Phone line appears.
    val phone = account.merchant.phone?.takeIf { it.isNotBlank() }
        ?.let { "<div>Phone: ${esc(it)}</div>" } ?: ""
    // Balance due is taken from the account itself, not summed from the rows listed below it.
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8">
        <style>
            body { font-family: sans-serif; font-size: 12px; color: #000; padding: 16px; }
            h1 { font-size: 18px; margin: 0 0 2px; }
            table { width: 100%; border-collapse: collapse; margin-top: 12px; }
            th { text-align: left; border-bottom: 1px solid #000; padding: 4px 0; }
            td { padding: 4px 0; border-bottom: 1px solid #ddd; }
            .n { text-align: right; }
            .sum { margin-top: 12px; }
            .sum div { display: flex; justify-content: space-between; max-width: 260px; }
            .big { font-weight: bold; font-size: 14px; }
        </style>
        </head>
        <body>
            <h1>Dalvario Kitchen</h1>
            <div>Statement, ${esc(period)}</div>
            <p><b>${esc(account.merchant.name)}</b>$phone</p>
            <div class="sum">
                <div class="big"><span>Balance due</span><span>${rupees(account.balanceDue)}</span></div>
            </div>
            <table>
                <tr><th>Date</th><th>Type</th><th>Item / Mode</th><th class="n">Qty</th><th class="n">Amount</th></tr>
                $rows
            </table>
        </body>
        </html>
    """.trimIndent()
}
