package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Finishes typing in the current cell.
internal class FinishTypingAction<T>(
    private val restingFocus: FocusRequester,
    private val selectedState: MutableState<CellRef<T>?>,
    private val editingState: MutableState<Boolean>,
    private val columns: List<ColumnInfo>,
    private val editTextState: MutableState<TextFieldValue>,
    private val status: SnapshotStateMap<Any, String>,
    private val draft: SnapshotStateMap<Any, Map<String, Any?>>,
    private val onAddCellChanged: (Map<String, Any?>, ColumnInfo) -> Map<String, Any?>,
    private val canAdd: (ColumnInfo) -> Boolean,
    private val required: List<ColumnInfo>,
    private val byId: Map<Any, T>,
    private val onEdit: (T, ColumnInfo, Any?) -> T,
    private val scope: CoroutineScope,
    private val problemState: MutableState<String?>,
    private val onAdd: (T?, List<T>) -> T,
    private val addingState: MutableState<Boolean>,
    private val addDefaults: () -> Map<String, Any?>,
    private val sideScroll: SideScroll,
    private val freeze: Freeze,
    private val density: Density,
    private val menuForState: MutableState<Any?>,
    private val dateForState: MutableState<Any?>,
) : () -> Unit {

    /**
     * save = true tells finishTyping to keep what was typed. This differs from CancelTypingAction,
     * which passes only focus and the editing flag.
     */
    override fun invoke() {
        // Every state and callback is passed through because finishTyping may edit an existing row
        // or add a new row.
        finishTyping(restingFocus, selectedState, editingState, columns, editTextState, status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problemState, onAdd, addingState, addDefaults, sideScroll, freeze, density, menuForState, dateForState, save = true)
    }
}
