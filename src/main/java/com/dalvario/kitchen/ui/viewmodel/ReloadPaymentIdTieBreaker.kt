/*
 * Keeps the previous comparator's nonzero result, and on a tie orders values by ascending Payment
 * id, so tied values must be Payment instances.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Payment

class ReloadPaymentIdTieBreaker<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val ga = (a as Payment)
        val gb = (b as Payment)
        return compareValues(ga.id, gb.id)
    }
}
