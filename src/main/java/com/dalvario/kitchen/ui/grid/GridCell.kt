/*
 * Draws one row's gutter cell: it derives the displayed row number, decides whether the gutter is
 * highlighted, and hands GutterCell a click handler from rowNumberClick plus a menu slot rendering
 * RowMenuPopup for this row. The class keeps no state of its own; every state object is passed
 * straight through. Each call of invoke therefore builds the handler and popup again from the
 * current shared state.
 */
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
    private val columns: List<GridColumn<Any?>>,
    private val onAddCellChanged: CellHook,
    private val canAdd: (Map<String, String>) -> Boolean,
    private val onAdd: AddCall?,
    private val scope: CoroutineScope,
    private val addDefaults: () -> Map<String, String>,
    private val required: List<String>,
    private val freeze: Freeze,
    private val density: Density,
    private val onEdit: EditCall?,
    private val byId: Map<Any, Any?>,
    private val shown: List<T>,
    private val actions: (T, String) -> List<RowAction>,
    private val row: T,
    private val selectedState: MutableState<CellRef?>,
    private val restingFocus: FocusRequester,
    private val editingState: MutableState<Boolean>,
    private val editTextState: MutableState<TextFieldValue>,
    private val status: SnapshotStateMap<CellRef, CellStatus>,
    private val draft: SnapshotStateMap<String, String>,
    private val problemState: MutableState<String?>,
    private val addingState: MutableState<Boolean>,
    private val sideScroll: SideScroll,
    private val menuForState: MutableState<CellRef?>,
    private val dateForState: MutableState<CellRef?>,
    private val selectedRowState: MutableState<Any?>,
    private val menuColumnState: MutableState<String?>,
    private val rowMenuState: MutableState<Any?>,
    private val askingState: MutableState<RowAction?>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // The shown number is offset by firstNumber; with index 0 and firstNumber 1 the gutter
        // reads "1".
        val number = (index + firstNumber).toString()
        // A null selection gives null == id through the safe call, which is false because id is
        // non-null.
        val selected = wholeRow || (currentSelected(selectedState)?.row == id)
        GutterCell(
            number = number,
            selected = selected,
            onClick = rowNumberClick(id, actions, row, restingFocus, selectedState, editingState, columns, editTextState, status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problemState, onAdd, addingState, addDefaults, sideScroll, freeze, density, menuForState, dateForState, selectedRowState, shown, firstNumber, menuColumnState, rowMenuState),
            menu = @Composable {
                // The popup is built fresh and invoked at once; it decides for itself whether
                // anything appears by comparing rowMenuState with this id.
                RowMenuPopup(id, rowMenuState, actions, row, menuColumnState, scope, askingState, problemState).invoke()
            },
        )
    }
}
