/*
 * Lists a row's actions as dropdown items, recomputing the list from the row and the column the
 * menu was opened from.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The row menu's options: one item per action of the row.
@Composable
internal fun <T> RowMenuItems(
    actions: (T, String) -> List<RowAction>,
    row: T,
    menuColumnState: MutableState<String?>,
    scope: CoroutineScope,
    rowMenuState: MutableState<Any?>,
    askingState: MutableState<RowAction?>,
    problemState: MutableState<String?>,
) {
    // Queried on each composition; an empty action list gives an empty menu, and each item's click
    // is wired through rowActionClick.
    actions(row, currentMenuColumn(menuColumnState)).forEach { action ->
        DropdownMenuItem(
            text = { Text(action.label) },
            onClick = rowActionClick(action, rowMenuState, askingState, scope, problemState),
        )
    }
}
