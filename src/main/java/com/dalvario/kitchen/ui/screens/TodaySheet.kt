/*
 * Shows a read-only daily sheet. It loads today's plan and this month's money totals from the view
 * model, then flattens the cook, collect and low-stock sections into rows for the shared grid.
 * Both loads rerun whenever the view model's version changes. Until the first Today load succeeds,
 * the screen shows either a spinner or a retry message. Each row carries its cells plus per-column
 * flags for bold, right alignment, red ink, tap actions and spill, and the six column definitions
 * read these back by cell index.
 */
package com.dalvario.kitchen.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvario.kitchen.data.model.Overview
import com.dalvario.kitchen.data.model.Today
import com.dalvario.kitchen.ui.rupees
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.gridHeader
import com.dalvario.kitchen.ui.grid.gridLine
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showDate
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.ensureActive

/** Today's plan, together with where money stands and who owes. Read-only. */
@Composable
fun TodaySheet(vm: KitchenViewModel, onAccount: (Int) -> Unit) {
    val context = LocalContext.current
    val version by vm.version.collectAsState()
    // Held across recompositions; a later failed reload keeps the last good `today`, so the grid
    // stays visible and the error appears only in the status line.
    var today by remember { mutableStateOf<Today?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var month by remember { mutableStateOf<Overview?>(null) }

    // Keyed on version so a refresh cancels any load in flight and starts again; ensureActive
    // drops a result that arrives after that cancellation instead of writing stale state.
    LaunchedEffect(version) {
        vm.loadToday()
            .also { ensureActive() }
            .onSuccess { today = it; error = null }
            .onFailure { error = it.message }
    }
    // Failures are ignored here, so the totals keep their previous value, or "…" if none has
    // loaded yet.
    LaunchedEffect(version) {
        vm.loadSummary("month")
            .also { ensureActive() }
            .onSuccess { month = it.overview }
    }

    // Copied to a local so the null check smart-casts for the rest of the function.
    val data = today
    if (data == null) {
        val problem = error
        // The error view is used only when there is no data at all; with data present the error
        // goes to the grid status instead.
        if (problem != null) MessageState("Couldn't load Today", body = problem, action = "Try again", onAction = vm::refresh)
        else LoadingState()
        return
    }

    // Rebuilt only when a new Today object arrives, not on every recomposition.
    val rows = remember(data) {
        buildList {
            // Only the first ten characters are parsed, so a value with a time part still reads as
            // a plain date; if parsing fails, the raw string is shown.
            val day = runCatching { LocalDate.parse(data.date.take(10)).format(longDate) }.getOrDefault(data.date)
            add(TodayRow("title", listOf("Today", day), boldFirst = true))
            add(TodayRow("gap1"))
            add(TodayRow("cook", listOf("To cook today"), boldFirst = true))
            // With zero weeks of history, an explanatory note replaces the table, even when cook
            // items exist.
            if (data.weeksOfHistory == 0 || data.cook.isEmpty()) add(
                TodayRow("cook-none", listOf("Not enough deliveries yet. This fills in after a week of deliveries."), note = true)
            ) else {
                // The weekday gets an "s" unless exactly one week is counted, e.g. 1 gives
                // "...last 1 X." and 3 gives "...last 3 Xs."
                add(TodayRow("cook-note", listOf("Based on the last ${data.weeksOfHistory} ${data.weekday}${if (data.weeksOfHistory == 1) "" else "s"}."), note = true))
                // Indices 2 to 4 are right-aligned as numbers; the Make column (4) is also bold on
                // item rows.
                add(TodayRow("cook-head", listOf("Item", "Unit", "Usually sent", "In stock", "Make"), boldAll = true, numbers = setOf(2, 3, 4)))
                data.cook.forEach { c ->
                    add(TodayRow("cook-${c.productId}", listOf(c.name, c.unit.orEmpty(), plain(c.usualQty), plain(c.inStock), plain(c.toMake)), boldCols = setOf(4), numbers = setOf(2, 3, 4)))
                }
            }

            add(TodayRow("gap2"))
            add(TodayRow("collect", listOf("To collect"), boldFirst = true))
            if (data.collect.isEmpty()) add(TodayRow("collect-none", listOf("Nobody owes money."), note = true))
            else {
                // Merchant rows have a sixth cell, the "Overdue" label, which has no header; red
                // marks that label and the Due amount (2).
                add(TodayRow("collect-head", listOf("Merchant", "Phone", "Due", "Terms", "Last paid"), boldAll = true, numbers = setOf(2)))
                data.collect.forEach { m ->
                    val phone = m.phone.orEmpty()
                    add(
                        TodayRow(
                            id = "collect-${m.userId}",
                            cells = listOf(m.name, phone, rupees(m.balanceDue), m.paymentTerms.orEmpty(), m.lastPaymentDate?.let(::showDate) ?: "Never", if (m.overdue) "Overdue" else ""),
                            numbers = setOf(2),
                            red = if (m.overdue) setOf(2, 5) else emptySet(),
                            links = buildMap<Int, () -> Unit> {
                                put(0) { onAccount(m.userId) }
                                // The phone cell becomes tappable only when there is a non-blank
                                // number to dial.
                                if (phone.isNotBlank()) put(1) { dial(context, phone) }
                            },
                        )
                    )
                }
            }

            add(TodayRow("gap3"))
            add(TodayRow("low", listOf("Running low"), boldFirst = true))
            if (data.lowStock.isEmpty()) add(TodayRow("low-none", listOf("Nothing is running low."), note = true))
            else {
                add(TodayRow("low-head", listOf("Item", "Unit", "In stock", "Sent per day", "Days left"), boldAll = true, numbers = setOf(2, 3, 4)))
                data.lowStock.forEach { l ->
                    add(TodayRow("low-${l.productId}", listOf(l.name, l.unit.orEmpty(), plain(l.inStock), plain(l.sentPerDay), plain(l.daysLeft)), numbers = setOf(2, 3, 4)))
                }
            }
        }
    }

    // Column i shows cell i of each row, and missing cells read as empty, so short rows such as
    // section titles leave the other columns blank. Spill applies to the first cell of note rows
    // and to the date on the title row.
    val cols = listOf(150, 130, 100, 90, 100, 80).mapIndexed { i, w ->
        GridColumn<TodayRow>(
            key = "c$i",
            title = "",
            type = CellType.ReadOnly,
            width = w.dp,
            value = { it.cells.getOrElse(i) { "" } },
            editable = { false },
            bold = { it.boldAll || (it.boldFirst && i == 0) || i in it.boldCols },
            alignEnd = { i in it.numbers },
            link = { it.links[i] },
            ink = { if (i in it.red) OverdueInk else null },
            spill = { it.note && i == 0 || it.id == "title" && i == 1 },
        )
    }
    // The status shows the last load error even while older data is on screen, and "Ready"
    // otherwise.
    DataGrid(
        rows = rows,
        rowId = { it.id },
        columns = cols,
        summary = { MonthTotals(month) },
        asNote = { it.note },
        status = error ?: "Ready",
    )
}

/** This month's money totals above the grid; shows "…" until they have loaded. */
@Composable
private fun MonthTotals(month: Overview?) {
    Row(Modifier.fillMaxWidth().background(gridHeader).padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // Each of the three figures shows "…" until the month overview is loaded.
        listOf("Sent" to month?.sentValue, "Collected" to month?.collected, "Due" to month?.totalDue).forEach { (label, value) ->
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(label, color = Color(0xFF555555), fontSize = 12.sp, letterSpacing = 0.sp)
                Text(value?.let(::rupees) ?: "…", color = Color(0xFF1F1F1F), fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, maxLines = 1)
            }
        }
    }
    // A one-pixel-high divider separates the totals from the grid below.
    Box(Modifier.fillMaxWidth().height(1.dp).background(gridLine))
}

/** A load problem, with a button to try again. */
@Composable
private fun MessageState(title: String, body: String, action: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The body is the exception message from the failed load, which can be null-derived text
        // only if the message itself was absent upstream.
        Text(body, Modifier.padding(vertical = 8.dp), color = Color(0xFF555555), textAlign = TextAlign.Center)
        Button(onClick = onAction) { Text(action) }
    }
}

/** A spinner while Today loads. */
@Composable
private fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Dials through the system dialler, keeping only digits and '+'. */
private fun dial(context: Context, phone: String) {
    try {
        // Spaces, dashes and brackets are removed before building the URI, e.g. "+1 (555) 010-20"
        // becomes "tel:+155501020".
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.filter { it.isDigit() || it == '+' }}")))
    } catch (_: ActivityNotFoundException) {
        // No dialler on this device.
    }
}

/**
 * Ink for overdue amounts and the Overdue label.
 */
private val OverdueInk = Color(0xFFC42B1C)
/**
 * English is fixed so day and month names do not follow the device language.
 */
private val longDate = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", Locale.ENGLISH)
