/*
 * Holds a response body whose salary field lists salary payments.
 */
package com.dalvario.kitchen.data.model

data class SalaryResponse(
    val salary: List<SalaryPayment>
)
