/*
 * Models a merchant's account: the merchant, the balance owed (JSON key "balance_due") and its
 * entries.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class MerchantAccount(
    val merchant: User,
    @SerializedName("balance_due") val balanceDue: Double = 0.0,
    val entries: List<AccountEntry> = emptyList()
)
