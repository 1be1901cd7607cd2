package com.dalvario.kitchen.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.AccountEntry
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.printSlip
import com.dalvario.kitchen.ui.rupees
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

/** The statement: the merchant, the balance due, printing, and the ledger, newest first. */
@Composable
internal fun StatementContent(
    merchant: User,
    data: MerchantAccount,
    reconError: String?,
    onRetry: () -> Unit,
    onPrint: () -> Unit,
    onSlip: (AccountEntry) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(merchant.name, fontWeight = FontWeight.Bold)
                Text("Balance due ${rupees(data.balanceDue)}", fontWeight = FontWeight.SemiBold)
            }
            Button(onClick = onPrint) { Text("Print statement") }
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
