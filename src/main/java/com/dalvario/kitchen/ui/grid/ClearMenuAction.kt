package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState

// Dismiss the open cell menu.
internal class ClearMenuAction(
    private val menuFor: MutableState<CellRef?>,
) : () -> Unit {
    /**
     * Null means no cell currently has its menu open.
     */
    override fun invoke() = setMenuFor(menuFor, null)
}
