package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Option

/** Persists each option's position in [list] as its `sort_order` where it differs. */
suspend fun KitchenViewModel.moveOption(list: List<Option>) {
    // Positions are one-based; options already holding their position skip the update call.
    list.forEachIndexed { index, option ->
        if (option.sortOrder != index + 1) {
            api.updateOption(option.id, mapOf("sort_order" to index + 1))
        }
    }
}
