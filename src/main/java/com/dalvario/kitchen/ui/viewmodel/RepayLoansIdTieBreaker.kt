/*
 * Same shape as the reload loan breaker: it defers to the previous comparator and, on a tie,
 * orders Loan values by ascending id.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

class RepayLoansIdTieBreaker<T>(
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
