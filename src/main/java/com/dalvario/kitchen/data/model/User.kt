/*
 * Represents one account parsed from JSON by Gson, with contact, balance, employment and bank
 * fields that are mostly nullable. The role checks below compare the raw role string, so each one
 * is false when role is null or holds any other value.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val name: String,
    val email: String? = null,
    val role: String? = null,
    @SerializedName("account_type")
    val accountType: String? = null,
    val area: String? = null,
    @SerializedName("contact_person")
    val contactPerson: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerializedName("payment_terms")
    val paymentTerms: String? = null,
    @SerializedName("pending_balance")
    val pendingBalance: Double = 0.0,

    @SerializedName("job_title")    val jobTitle: String? = null,
    val salary: Double? = null,
    @SerializedName("joining_date") val joiningDate: String? = null,
    @SerializedName("is_active")    val isActive: Int? = null,
    @SerializedName("loan_balance") val loanBalance: Double? = null,
    @SerializedName("bank_account_name")   val bankAccountName: String? = null,
    @SerializedName("bank_account_number") val bankAccountNumber: String? = null,
    @SerializedName("bank_ifsc")           val bankIfsc: String? = null,
    @SerializedName("bank_name")           val bankName: String? = null,
    @SerializedName("upi_id")              val upiId: String? = null
) {
    /**
     * This is an exact, case-sensitive match, so a role of "Admin" would not count.
     */
    val isAdmin get() = role == "admin"
    val isEmployee get() = role == "employee"
    /**
     * The merchant flag tests for the role string "client", not "merchant".
     */
    val isMerchant get() = role == "client"
    // A missing flag counts as active; only 0 means inactive.
    val active get() = isActive == null || isActive != 0
}
