/*
 * Wraps another comparator; only when it returns zero are both values cast to Loan and ordered by
 * ascending id.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

class ReloadLoanIdTieBreaker<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val ga = (a as Loan)
        val gb = (b as Loan)
        return compareValues(ga.id, gb.id)
    }
}
