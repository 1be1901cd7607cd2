package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

class LoanIssuedDateComparator : Comparator<Loan> {
    override fun compare(a: Loan, b: Loan): Int {
        // Only the first ten characters count; null counts as empty, sorting first.
        return compareValues(a.issuedDate.orEmpty().take(10), b.issuedDate.orEmpty().take(10))
    }
}
