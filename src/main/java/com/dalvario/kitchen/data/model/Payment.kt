/*
 * Describes one payment read from JSON; Gson maps its snake_case keys onto camelCase properties.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class Payment(
    val id: Int,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("user_name") val userName: String? = null,
    val amount: Double = 0.0,
    @SerializedName("payment_date") val paymentDate: String? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    val notes: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
