/*
 * Breaks ties left by the previous comparator by comparing SalaryPayment.paidOn as plain strings,
 * not parsed dates; two null paidOn values compare equal.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.SalaryPayment

class ReloadSalaryPaidOnTieBreaker<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val ga = a as SalaryPayment
        val gb = b as SalaryPayment
        return compareValues(ga.paidOn ?: "", gb.paidOn ?: "")
    }
}
