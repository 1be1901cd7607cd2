/*
 * Renders the row action menu only for the row whose id equals the open-menu state, so that single
 * shared value picks which row's popup appears.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The row menu for this row when it is the one opened.
internal class RowMenuPopup<T>(
    private val id: Any,
    private val rowMenuState: MutableState<Any?>,
    private val actions: (T, String) -> List<RowAction>,
    private val row: T,
    private val menuColumnState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val askingState: MutableState<RowAction?>,
    private val problemState: MutableState<String?>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // A null state shows nothing here because id is never null.
        if (currentRowMenu(rowMenuState) == id) {
            // Tapping outside the menu: close it.
            DropdownMenu(expanded = true, onDismissRequest = rowMenuDismiss(rowMenuState)) {
                // expanded stays true; the menu closes only when the comparison above stops
                // matching.
                RowMenuItems(actions, row, menuColumnState, scope, rowMenuState, askingState, problemState)
            }
        }
    }
}
