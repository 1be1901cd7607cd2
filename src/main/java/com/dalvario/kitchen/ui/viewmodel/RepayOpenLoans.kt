package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Loan

suspend fun KitchenViewModel.repayOpenLoans(amount: Double, open: List<Loan>, date: String) {
    // Spread the amount over the open loans in order until it is used up
    var rem = amount
    for (l in open) {
        // A leftover of 0.001 or less stops the loop, so no near-zero repayment is sent.
        if (rem <= 1e-3) break
        val pay = minOf(rem, l.remainingDue)
        api.repayLoan(l.id, mapOf("amount" to pay, "paymentDate" to date))
        rem -= pay
    }
}
