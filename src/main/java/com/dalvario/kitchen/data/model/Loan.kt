/*
 * Models one loan from JSON, mapping snake_case keys onto camelCase properties.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a default, so Kotlin callers must always supply it.
 */
data class Loan(
    val id: Int,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("user_name") val userName: String? = null,
    val amount: Double = 0.0,
    @SerializedName("issued_date") val issuedDate: String? = null,
    @SerializedName("repaid_amount") val repaidAmount: Double = 0.0,
    @SerializedName("remaining_due") val remainingDue: Double = 0.0,
    val notes: String? = null,
)
