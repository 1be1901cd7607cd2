/*
 * Wraps a list of loans held under the JSON key loans.
 */
package com.dalvario.kitchen.data.model

data class LoansResponse(val loans: List<Loan>)
