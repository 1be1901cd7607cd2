/*
 * Wraps SpecialPrice entries read from a JSON key named "pricing".
 */
package com.dalvario.kitchen.data.model

data class PricesResponse(val pricing: List<SpecialPrice>)
