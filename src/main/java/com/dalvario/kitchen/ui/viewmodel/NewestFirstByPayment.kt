/*
 * Wraps a statement-entry comparator so that entries it finds equal are then split by isPayment.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel.StatementEntry

fun Comparator<StatementEntry>.thenByPaymentFirst(): Comparator<StatementEntry> {
    return object : Comparator<StatementEntry> {
        override fun compare(a: StatementEntry, b: StatementEntry): Int {
            val firstComparison = this@thenByPaymentFirst.compare(a, b)
            if (firstComparison != 0) return firstComparison
            // The arguments are reversed, so for Boolean values a payment (true) sorts before a
            // non-payment (false).
            return compareValues(b.isPayment, a.isPayment)
        }
    }
}
