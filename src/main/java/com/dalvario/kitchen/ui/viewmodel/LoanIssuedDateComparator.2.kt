package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

private class LoanIssuedDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Only the first 10 characters of the issued date are compared
        val da = ((a as Loan).issuedDate ?: "").take(10)
        val db = ((b as Loan).issuedDate ?: "").take(10)
        // A null issuedDate is compared as empty, which orders it before every dated loan.
        return compareValues(da, db)
    }
}
