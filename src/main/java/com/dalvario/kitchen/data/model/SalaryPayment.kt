/*
 * Records one salary payment for an employee and month, read from JSON through Gson's snake_case
 * key mappings.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class SalaryPayment(
    val id: Int,
    @SerializedName("employee_id") val employeeId: Int? = null,
    @SerializedName("employee_name") val employeeName: String? = null,
    val month: String = "",
    @SerializedName("salary_amount") val salaryAmount: Double = 0.0,
    @SerializedName("loan_deduction") val loanDeduction: Double = 0.0,
    @SerializedName("net_paid") val netPaid: Double = 0.0,
    @SerializedName("paid_on") val paidOn: String? = null,
    val mode: String? = null,
    val note: String? = null
)
