package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// The row's number gutter cell, with its row menu.
internal class GridCell<T>(
    private val index: Int,
    private val firstNumber: Int,
    private val wholeRow: Boolean,
    private val id: Any,
    private val columns: List<ColumnInfo>,
    private val onAddCellChanged: (Map<String, Any?>, ColumnInfo) -> Map<String, Any?>,
    private val canAdd: (ColumnInfo) -> Boolean,
    private val onAdd: (T?, List<T>) -> T,
    private val scope: CoroutineScope,
    private val addDefaults: () -> Map<String, Any?>,
    private val required: List<ColumnInfo>,
    private val freeze: Freeze,
    private val density: Density,
    private val onEdit: (T, ColumnInfo, Any?) -> T,
    private val byId: Map<Any, T>,
    private val shown: List<T>,
    private val actions: (T, ColumnInfo?) -> List<RowAction<T>>,
    private val row: T,
    private val selectedState: MutableState<CellRef<T>?>,
    private val restingFocus: FocusRequester,
    private val editingState: MutableState<Boolean>,
    private val editTextState: MutableState<TextFieldValue>,
    private val status: SnapshotStateMap<Any, String>,
    private val draft: SnapshotStateMap<Any, Map<String, Any?>>,
    private val problemState: MutableState<String?>,
    private val addingState: MutableState<Boolean>,
    private val sideScroll: SideScroll,
    private val menuForState: MutableState<Any?>,
    private val dateForState: MutableState<Any?>,
    private val selectedRowState: MutableState<Any?>,
    private val menuColumnState: MutableState<ColumnInfo?>,
    private val rowMenuState: MutableState<Any?>,
    private val askingState: MutableState<RowAction<T>?>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // Rows are shown counted from firstNumber. For example, index 0 with firstNumber 1 shows
        // "1".
        val number = (index + firstNumber).toString()
        // wholeRow always highlights the gutter. Otherwise it is highlighted only when the
        // selected cell is in this row, and no selection means not highlighted.
        val selected = wholeRow || (currentSelected(selectedState)?.row == id)
        // The click handler gets every state that finishing an edit, adding a row or opening the
        // row menu may need.
        GutterCell(
            number = number,
            selected = selected,
            onClick = GridCellAction(id, actions, row, restingFocus, selectedState, editingState, columns, editTextState, status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problemState, onAdd, addingState, addDefaults, sideScroll, freeze, density, menuForState, dateForState, selectedRowState, shown, firstNumber, menuColumnState, rowMenuState),
            menu = @Composable {
                // The menu slot is always composed. RowMenuPopup itself decides whether this row's
                // menu is open.
                RowMenuPopup(id, rowMenuState, actions, row, menuColumnState, scope, askingState, problemState).invoke()
            },
        )
    }
}
