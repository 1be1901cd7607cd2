/*
 * Packages finishTyping as a no-argument callback: every piece of grid state it touches is
 * captured in the constructor, so a handler can run it without arguments. These include selection,
 * edit text, cell statuses, the draft row, the add and edit calls, scroll and freeze settings, and
 * the open menu and date targets. The MutableState and SnapshotStateMap objects are shared with
 * the rest of the grid, so writes made through them are seen by every composable reading the same
 * state.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Finishes typing in the current cell.
internal class FinishTypingAction(
    private val restingFocus: FocusRequester,
    private val selectedState: MutableState<CellRef?>,
    private val editingState: MutableState<Boolean>,
    private val columns: List<GridColumn<Any?>>,
    private val editTextState: MutableState<TextFieldValue>,
    private val status: SnapshotStateMap<CellRef, CellStatus>,
    private val draft: SnapshotStateMap<String, String>,
    private val onAddCellChanged: CellHook,
    private val canAdd: (Map<String, String>) -> Boolean,
    private val required: List<String>,
    private val byId: Map<Any, Any?>,
    private val onEdit: EditCall?,
    private val scope: CoroutineScope,
    private val problemState: MutableState<String?>,
    private val onAdd: AddCall?,
    private val addingState: MutableState<Boolean>,
    private val addDefaults: () -> Map<String, String>,
    private val sideScroll: SideScroll,
    private val freeze: Freeze,
    private val density: Density,
    private val menuForState: MutableState<CellRef?>,
    private val dateForState: MutableState<CellRef?>,
) : () -> Unit {

    override fun invoke() {
        // Only save is passed by name; the rest go by position. Swapping same-typed arguments such
        // as selectedState, menuForState and dateForState would still compile while mixing them
        // up.
        finishTyping(restingFocus, selectedState, editingState, columns, editTextState, status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problemState, onAdd, addingState, addDefaults, sideScroll, freeze, density, menuForState, dateForState, save = true)
    }
}
