package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.SpecialPrice

/** Orders special prices by applying this comparator to their merchant names. */
fun Comparator<in String>.onMerchantName(): Comparator<SpecialPrice> {
    return object : Comparator<SpecialPrice> {
        override fun compare(a: SpecialPrice, b: SpecialPrice): Int {
            // Prices with equal merchant names compare as 0; no further key separates them.
            return this@onMerchantName.compare(a.merchantName, b.merchantName)
        }
    }
}
