/*
 * Wraps the list of merchant prices under the JSON key "pricing".
 */
package com.dalvario.kitchen.data.model

data class MerchantPricesResponse(
    val pricing: List<MerchantPrice>
)
