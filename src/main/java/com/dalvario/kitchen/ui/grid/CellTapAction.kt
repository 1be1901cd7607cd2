/*
 * Wraps the tap handling for one grid cell in a no-argument function object that captures the
 * cell, its column and the grid's shared state. Calling it forwards all of these to tap in a
 * single call, with cell and col last. The captured MutableState, SnapshotStateMap and
 * FocusRequester are the caller's own objects, so any state tap changes through them is the grid's
 * live state.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Besides what the commit wrapper holds, this class also carries restingFocus, selectedRow, shown
 * and firstNumber.
 */
internal class CellTapAction(
    private val cell: CellRef,
    private val col: GridColumn<Any?>,
    private val byId: Map<Any, Any?>,
    private val selected: MutableState<CellRef?>,
    private val status: SnapshotStateMap<CellRef, CellStatus>,
    private val restingFocus: FocusRequester,
    private val editing: MutableState<Boolean>,
    private val columns: List<GridColumn<Any?>>,
    private val editText: MutableState<TextFieldValue>,
    private val draft: SnapshotStateMap<String, String>,
    private val onAddCellChanged: CellHook,
    private val canAdd: (Map<String, String>) -> Boolean,
    private val required: List<String>,
    private val onEdit: EditCall?,
    private val scope: CoroutineScope,
    private val problem: MutableState<String?>,
    private val onAdd: AddCall?,
    private val adding: MutableState<Boolean>,
    private val addDefaults: () -> Map<String, String>,
    private val sideScroll: SideScroll,
    private val freeze: Freeze,
    private val density: Density,
    private val menuFor: MutableState<CellRef?>,
    private val dateFor: MutableState<CellRef?>,
    private val selectedRow: MutableState<Any?>,
    private val shown: List<Any?>,
    private val firstNumber: Int,
) : () -> Unit {
    /**
     * This is a positional call. selected, menuFor and dateFor share the type
     * MutableState<CellRef?>, so reordering them compiles but sends the wrong state.
     */
    override fun invoke() = tap(
        byId, selected, status, restingFocus, editing, columns, editText, draft,
        onAddCellChanged, canAdd, required, onEdit, scope, problem, onAdd, adding,
        addDefaults, sideScroll, freeze, density, menuFor, dateFor, selectedRow,
        shown, firstNumber, cell, col,
    )
}
