/*
 * Sorts salary payments ascending by their month field, using its natural ordering.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.SalaryPayment

class SalaryPaymentMonthComparator : Comparator<SalaryPayment> {
    override fun compare(a: SalaryPayment, b: SalaryPayment): Int {
        return compareValues(a.month, b.month)
    }
}
