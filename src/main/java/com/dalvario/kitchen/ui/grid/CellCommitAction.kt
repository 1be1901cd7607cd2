package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Close the menu, then commit the chosen value for the cell.
internal class CellCommitAction(
    private val cell: CellRef,
    private val col: GridColumn,
    private val menuFor: MutableState<CellRef?>,
    private val status: SnapshotStateMap<*, *>,
    private val draft: SnapshotStateMap<*, *>,
    private val onAddCellChanged: Function2<*, *, *>,
    private val canAdd: Function1<*, *>,
    private val required: List<*>,
    private val byId: Map<*, *>,
    private val onEdit: Function3<*, *, *, *>,
    private val scope: CoroutineScope,
    private val problem: MutableState<*>,
    private val onAdd: Function2<*, *, *>,
    private val adding: MutableState<*>,
    private val addDefaults: Function0<*>,
    private val columns: List<*>,
    private val sideScroll: SideScroll,
    private val selected: MutableState<*>,
    private val freeze: Freeze,
    private val density: Density,
    private val dateFor: MutableState<*>,
    private val editText: MutableState<*>,
    private val editing: MutableState<*>,
) : Function1<String, Unit> {
    /**
     * This receives the value picked from the menu. One instance serves every choice offered for
     * this one cell.
     */
    override fun invoke(it: String) {
        setMenuFor(menuFor, null) // dismiss first
        // commit also receives menuFor, so clearing it beforehand keeps any menu that commit opens
        // from being closed again. The menu also stays dismissed if commit throws. The arguments
        // are positional in commit's order, ending with the cell, the column and the chosen value.
        commit(
            status,
            draft,
            onAddCellChanged,
            canAdd,
            required,
            byId,
            onEdit,
            scope,
            problem,
            onAdd,
            adding,
            addDefaults,
            columns,
            sideScroll,
            selected,
            freeze,
            density,
            menuFor,
            dateFor,
            editText,
            editing,
            cell,
            col,
            it,
        )
    }
}
