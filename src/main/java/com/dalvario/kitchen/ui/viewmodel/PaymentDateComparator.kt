/*
 * Sorts payments ascending by the first ten characters of paymentDate, and a null date counts as
 * empty text.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Payment

class PaymentDateComparator : Comparator<Payment> {
    override fun compare(a: Payment, b: Payment): Int {
        return compareValues(a.paymentDate.orEmpty().take(10), b.paymentDate.orEmpty().take(10))
    }
}
