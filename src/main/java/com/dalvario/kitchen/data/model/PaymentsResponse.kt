/*
 * Wraps the list of payments found under a JSON "payments" key.
 */
package com.dalvario.kitchen.data.model

data class PaymentsResponse(val payments: List<Payment>)
