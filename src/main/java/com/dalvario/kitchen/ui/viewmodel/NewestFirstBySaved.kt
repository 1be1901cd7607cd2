/*
 * Wraps a statement-entry comparator with a fallback on the saved field, which applies only where
 * the receiver finds two entries equal.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel.StatementEntry

/**
 * Newest-first tie-break: uses this comparator first, then the `saved` value, descending.
 */
fun Comparator<StatementEntry>.thenBySavedDescending(): Comparator<StatementEntry> {
    return object : Comparator<StatementEntry> {
        override fun compare(a: StatementEntry, b: StatementEntry): Int {
            val firstComparison = this@thenBySavedDescending.compare(a, b)
            if (firstComparison != 0) return firstComparison
            // Comparing b before a gives descending order, so the larger saved value comes first.
            return compareValues(b.saved, a.saved)
        }
    }
}
