/*
 * Adds a fallback ordering to any statement-entry comparator by wrapping it in a new anonymous
 * comparator.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel.StatementEntry

/**
 * Newest-first tie-break: uses this comparator first, then `id`, descending.
 */
fun Comparator<StatementEntry>.thenByIdDescending(): Comparator<StatementEntry> {
    return object : Comparator<StatementEntry> {
        override fun compare(a: StatementEntry, b: StatementEntry): Int {
            val firstComparison = this@thenByIdDescending.compare(a, b)
            if (firstComparison != 0) return firstComparison
            // This runs only on a tie, and the swapped arguments put the higher id first, so id 9
            // sorts before id 4.
            return compareValues(b.id, a.id)
        }
    }
}
