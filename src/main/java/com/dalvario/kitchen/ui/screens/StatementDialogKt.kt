package com.dalvario.kitchen.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.AccountEntry
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.printSlip
import com.dalvario.kitchen.ui.grid.DateDialog
import com.dalvario.kitchen.ui.grid.showDate
import com.dalvario.kitchen.ui.rupees
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import kotlin.collections.IndexedValue

/**
 * Only the entry goes to onPrint; the index is dropped.
 */
internal suspend fun printAccountEntry(onPrint: (AccountEntry) -> Unit, row: IndexedValue<AccountEntry>): String? {
    val msg = null

    onPrint(row.value)
    return msg
}

/**
 * When slipFor returns null, nothing is printed.
 */
internal suspend fun printStatementSlip(vm: KitchenViewModel, account: MerchantAccount, entry: AccountEntry, context: Context) {
    val slip = vm.slipFor(account, entry)

    if (slip != null) {
        printSlip(context, slip)
    }
}

/**
 * The statement: the merchant, the balance due, a From-To range to export, print or take the cash
 * flow of, and the ledger, newest first. From starts at the oldest entry's date, To at today.
 */
@Composable
internal fun StatementContent(
    merchant: User,
    data: MerchantAccount,
    reconError: String?,
    onRetry: () -> Unit,
    onSlip: (AccountEntry) -> Unit,
    onExport: (String, String, Boolean) -> Unit,
    onCashFlow: (String, String) -> Unit,
) {
    var from by remember { mutableStateOf(data.entries.minOfOrNull { it.date.take(10) } ?: today()) }
    var to by remember { mutableStateOf(today()) }
    var picking by remember { mutableStateOf<String?>(null) }
    var rangeError by remember { mutableStateOf<String?>(null) }
    // A range that ends before it starts calls nothing.
    fun inRange(action: () -> Unit) {
        rangeError = if (from > to) "From must be on or before To." else null
        if (rangeError == null) action()
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(merchant.name, fontWeight = FontWeight.Bold)
            Text("Balance due ${rupees(data.balanceDue)}", fontWeight = FontWeight.SemiBold)
            val tight = PaddingValues(horizontal = 8.dp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("From")
                OutlinedButton(onClick = { picking = "from" }, contentPadding = tight) { Text(showDate(from)) }
                Text("To")
                OutlinedButton(onClick = { picking = "to" }, contentPadding = tight) { Text(showDate(to)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { inRange { onExport(from, to, false) } }, contentPadding = tight) { Text("Export PDF") }
                Button(onClick = { inRange { onExport(from, to, true) } }, contentPadding = tight) { Text("Print") }
                Button(onClick = { inRange { onCashFlow(from, to) } }, contentPadding = tight) { Text("Cash flow") }
            }
            rangeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        picking?.let { which ->
            DateDialog(if (which == "from") from else to, { picking = null }) { picked ->
                if (which == "from") from = picked else to = picked
                picking = null
            }
        }
        // A failed reload keeps the last statement on screen, with a way to try again.
        if (reconError != null) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(reconError, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("Try again") }
            }
        }
        AccountEntriesGrid(data.entries, onSlip)
    }
}

/** A load that failed before anything was shown: the reason and Try again. */
@Composable
internal fun ErrorState(message: String, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(message, color = MaterialTheme.colorScheme.error)
            Button(onClick = onRetry) { Text("Try again") }
        }
    }
}
