/*
 * When the previous comparator ties, casts both values to SpecialPrice and orders them by
 * productName with the supplied string comparator, so the caller decides how names sort.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.SpecialPrice

class ReloadSpecialPriceNameTieBreaker<T>(
    private val previous: Comparator<T>,
    private val nameComparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val ga = (a as SpecialPrice)
        val gb = (b as SpecialPrice)
        return nameComparator.compare(ga.productName, gb.productName)
    }
}
