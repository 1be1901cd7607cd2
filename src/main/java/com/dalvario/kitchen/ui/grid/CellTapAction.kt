package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument tap handler bound to one cell and its column. It holds the state holders
 * themselves rather than their values, so tap reads whatever they contain when the tap happens.
 */
internal class CellTapAction(
    private val cell: CellRef,
    private val col: GridColumn,
    private val byId: Map<*, *>,
    private val selected: MutableState<*>,
    private val status: SnapshotStateMap<*, *>,
    private val restingFocus: FocusRequester,
    private val editing: MutableState<*>,
    private val columns: List<*>,
    private val editText: MutableState<*>,
    private val draft: SnapshotStateMap<*, *>,
    private val onAddCellChanged: Function2<*, *, *>,
    private val canAdd: Function1<*, *>,
    private val required: List<*>,
    private val onEdit: Function3<*, *, *, *>,
    private val scope: CoroutineScope,
    private val problem: MutableState<*>,
    private val onAdd: Function2<*, *, *>,
    private val adding: MutableState<*>,
    private val addDefaults: Function0<*>,
    private val sideScroll: SideScroll,
    private val freeze: Freeze,
    private val density: Density,
    private val menuFor: MutableState<*>,
    private val dateFor: MutableState<*>,
    private val selectedRow: MutableState<*>,
    private val shown: List<*>,
    private val firstNumber: Int,
) : Function0<Unit> {
    /**
     * The arguments are positional in tap's order, not the constructor's, and cell and col go
     * last. Reordering either list silently mismatches them.
     */
    override fun invoke() = tap(
        byId, selected, status, restingFocus, editing, columns, editText, draft,
        onAddCellChanged, canAdd, required, onEdit, scope, problem, onAdd, adding,
        addDefaults, sideScroll, freeze, density, menuFor, dateFor, selectedRow,
        shown, firstNumber, cell, col,
    )
}
