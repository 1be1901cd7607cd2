/*
 * Packages everything needed to commit a cell's value into a function object that takes the chosen
 * string. Calling it clears the open-menu state and then forwards its captured fields to commit,
 * along with the cell, its column and that string. The fields hold references to the caller's
 * MutableState and SnapshotStateMap objects, not copies, so every change made through them lands
 * in the grid's shared state.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Close the menu, then commit the chosen value for the cell.
internal class CellCommitAction(
    private val cell: CellRef,
    private val col: GridColumn<Any?>,
    private val menuFor: MutableState<CellRef?>,
    private val status: SnapshotStateMap<CellRef, CellStatus>,
    private val draft: SnapshotStateMap<String, String>,
    private val onAddCellChanged: CellHook,
    private val canAdd: (Map<String, String>) -> Boolean,
    private val required: List<String>,
    private val byId: Map<Any, Any?>,
    private val onEdit: EditCall?,
    private val scope: CoroutineScope,
    private val problem: MutableState<String?>,
    private val onAdd: AddCall?,
    private val adding: MutableState<Boolean>,
    private val addDefaults: () -> Map<String, String>,
    private val columns: List<GridColumn<Any?>>,
    private val sideScroll: SideScroll,
    private val selected: MutableState<CellRef?>,
    private val freeze: Freeze,
    private val density: Density,
    private val dateFor: MutableState<CellRef?>,
    private val editText: MutableState<TextFieldValue>,
    private val editing: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The parameter is the value picked from the menu, and it is passed last to commit.
     */
    override fun invoke(it: String) {
        // Because menuFor is also passed to commit, commit always sees it already set to null.
        setMenuFor(menuFor, null) // dismiss first
        // The arguments are positional, so their order must match commit's parameters. menuFor,
        // dateFor and selected are all MutableState<CellRef?>, and editing and adding are both
        // MutableState<Boolean>, so swapping two of them still compiles but passes the wrong
        // state.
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
