package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The row menu's options: one item per action of the row.
internal class RowMenuItems<T>(
    private val actions: (T, ColumnInfo?) -> List<RowAction<T>>,
    private val row: T,
    private val menuColumnState: MutableState<ColumnInfo?>,
    private val scope: CoroutineScope,
    private val rowMenuState: MutableState<Any?>,
    private val askingState: MutableState<RowAction<T>?>,
    private val problemState: MutableState<String?>,
) : @Composable (ColumnScope.() -> Unit) {

    /**
     * The menu's items are placed in the ColumnScope of the enclosing DropdownMenu.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The action list is rebuilt on every composition, for this row and the column the menu
        // was opened from. An empty list gives an empty menu.
        actions(row, currentMenuColumn(menuColumnState)).forEach { action ->
            DropdownMenuItem(
                text = { Text(action.label) },
                onClick = RowActionClick(action, rowMenuState, askingState, scope, problemState),
            )
        }
    }
}
