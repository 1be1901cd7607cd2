/*
 * Describes one user with a balance due, optional phone and payment terms, last payment date and
 * an overdue flag.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class TodayCollect(
    @SerializedName("user_id") val userId: Int = 0,
    val name: String = "",
    val phone: String? = null,
    @SerializedName("balance_due") val balanceDue: Double = 0.0,
    @SerializedName("payment_terms") val paymentTerms: String? = null,
    @SerializedName("last_payment_date") val lastPaymentDate: String? = null,
    @SerializedName("days_since_payment") val daysSincePayment: Int? = null,
    val overdue: Boolean = false
)
