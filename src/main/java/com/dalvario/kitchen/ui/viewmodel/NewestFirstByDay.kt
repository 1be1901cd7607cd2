/*
 * Sorts statement entries by day with the arguments swapped, so later days come first.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel.StatementEntry

class NewestFirstByDay : Comparator<StatementEntry> {
    override fun compare(a: StatementEntry, b: StatementEntry): Int {
        return compareValues(b.day, a.day)
    }
}
