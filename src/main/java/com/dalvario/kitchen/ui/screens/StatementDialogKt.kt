package com.dalvario.kitchen.ui.screens

import android.content.Context
import com.dalvario.kitchen.data.model.AccountEntry
import com.dalvario.kitchen.data.model.MerchantAccount
import com.dalvario.kitchen.print.printSlip
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import kotlin.collections.IndexedValue

/**
 * Only the entry goes to onPrint; the index is dropped.
 */
private suspend fun printAccountEntry(onPrint: (AccountEntry) -> Unit, row: IndexedValue<AccountEntry>): String? {
    val msg = null

    onPrint(row.value)
    return msg
}

/**
 * When slipFor returns null, nothing is printed.
 */
private suspend fun printStatementSlip(vm: KitchenViewModel, account: MerchantAccount, entry: AccountEntry, context: Context) {
    val slip = vm.slipFor(account, entry)

    if (slip != null) {
        printSlip(context, slip)
    }
}
