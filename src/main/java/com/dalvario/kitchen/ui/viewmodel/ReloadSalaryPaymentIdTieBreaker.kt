/*
 * Only when the previous comparator ties does it order values, cast to SalaryPayment, by ascending
 * id, giving tied rows a fixed order.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.SalaryPayment

class ReloadSalaryPaymentIdTieBreaker<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val ga = (a as SalaryPayment)
        val gb = (b as SalaryPayment)
        return compareValues(ga.id, gb.id)
    }
}
