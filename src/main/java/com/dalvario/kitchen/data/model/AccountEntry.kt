/*
 * Holds one account entry from JSON; order_id maps to orderId, and every property has a default.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class AccountEntry(
    val type: String = "",
    val date: String = "",
    @SerializedName("order_id") val orderId: Int? = null,
    val item: String? = null,
    val mode: String? = null,
    val quantity: Double? = null,
    val amount: Double = 0.0,
)
