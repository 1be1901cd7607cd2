package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

class LoanIssuedDateComparator : Comparator<Loan> {
    override fun compare(a: Loan, b: Loan): Int {
        // Only the first 10 characters of the issued date are compared
        val da = (a.issuedDate ?: "").take(10)
        val db = (b.issuedDate ?: "").take(10)
        // A null issuedDate is compared as empty, which orders it before every dated loan.
        return compareValues(da, db)
    }
}
