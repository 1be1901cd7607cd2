/*
 * Renders one cell of the grid's add row per column, using state handed in by the grid. Selection,
 * edit mode, edit text and the open menu are MutableState values shared across cells, and each
 * cell compares its own CellRef against them to decide how it looks. Display text comes from the
 * column's computed function or from the draft map. User actions go from ValueCell's callbacks
 * into finishTyping, tap or commit, which get the same shared state.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/** The add-row cell for [col]: only [GridColumn.inAddRow] columns without a computed value accept input. */
internal class DataGridColumnCell(
    private val draft: SnapshotStateMap<String, String>,
    private val status: SnapshotStateMap<CellRef, CellStatus>,
    private val shadeReadOnly: Boolean,
    private val freezeEdge: GridColumn<Any?>?,
    private val started: Boolean,
    private val required: List<String>,
    private val columns: List<GridColumn<Any?>>,
    private val onAddCellChanged: CellHook,
    private val canAdd: (Map<String, String>) -> Boolean,
    private val onAdd: AddCall?,
    private val scope: CoroutineScope,
    private val addDefaults: () -> Map<String, String>,
    private val freeze: Freeze,
    private val density: Density,
    private val onEdit: EditCall?,
    private val byId: Map<Any, Any?>,
    private val shown: List<Any?>,
    private val firstNumber: Int,
    private val selected: MutableState<CellRef?>,
    private val editing: MutableState<Boolean>,
    private val editText: MutableState<TextFieldValue>,
    private val menuFor: MutableState<CellRef?>,
    private val restingFocus: FocusRequester,
    private val problem: MutableState<String?>,
    private val adding: MutableState<Boolean>,
    private val sideScroll: SideScroll,
    private val dateFor: MutableState<CellRef?>,
    private val selectedRow: MutableState<Any?>,
) {
    // Leaves text editing and hands focus back to the resting target.
    private fun stopEditing() {
        // Cancelling goes only through here, so nothing in editText is committed or cleared.
        editing.value = false
        restingFocus.requestFocus()
    }

    @Composable
    operator fun invoke(col: GridColumn<Any?>) {
        // Every add-row cell uses the row key "__add__", so cells are told apart by column key
        // alone; column "qty" gives CellRef("__add__", "qty").
        val ref = CellRef("__add__", col.key)
        // A computed column applies its function to the whole draft map and ignores
        // draft[col.key]; otherwise a missing draft entry shows as an empty string.
        val text = col.computed?.invoke(draft) ?: draft[col.key].orEmpty()
        val inAddRow = col.inAddRow          // accepts input only in add-row columns
        // A computed column stays read-only even in the add row, since its text is always derived
        // from the draft as above.
        val editable = inAddRow && col.computed == null
        val sel = selected.value == ref
        val st = status[ref]

        // Shading follows editable, so computed add-row columns are also shaded when shadeReadOnly
        // is set.
        val readOnlyBg = if (!editable && shadeReadOnly) gridReadOnly else Color.Transparent
        val frozenEdge = col == freezeEdge

        val numeric = col.isNumeric
        // The editing flag is shared by all cells; only the selected cell treats it as its own
        // edit mode.
        val editing = sel && this.editing.value
        val editValue = editText.value
        // menuFor holds a single ref, so at most one option menu is open at a time.
        val menuOpen = menuFor.value == ref
        // Only editable Dropdown or Bool columns are pickable. The required marker shows only once
        // started is true, for a required key whose text is blank, so text of only spaces still
        // shows it. Picking an option clears menuFor before the commit.
        ValueCell(
            col = col, text = text, status = st,
            pickable = editable && (col.type == CellType.Dropdown || col.type == CellType.Bool),
            shade = readOnlyBg, frozenEdge = frozenEdge, sel = sel, numeric = numeric,
            editing = editing, editValue = editValue,
            onValueChange = { nv -> editText.value = nv },
            onFinish = {
                finishTyping(
                    restingFocus, selected, this.editing, columns, editText, status, draft,
                    onAddCellChanged, canAdd, required, byId, onEdit, scope, problem, onAdd,
                    adding, addDefaults, sideScroll, freeze, density, menuFor, dateFor, true,
                )
            },
            onCancel = ::stopEditing,
            onTap = {
                tap(
                    byId, selected, status, restingFocus, this.editing, columns, editText, draft,
                    onAddCellChanged, canAdd, required, onEdit, scope, problem, onAdd, adding,
                    addDefaults, sideScroll, freeze, density, menuFor, dateFor, selectedRow,
                    shown, firstNumber, ref, col,
                )
            },
            menuOpen = menuOpen,
            choices = { choices(optionsOf(col), text) },
            onDismissMenu = { menuFor.value = null },
            onPickOption = { p ->
                menuFor.value = null
                commit(
                    status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope,
                    problem, onAdd, adding, addDefaults, columns, sideScroll, selected, freeze,
                    density, menuFor, dateFor, editText, this.editing, ref, col, p, true,
                )
            },
            showRequired = started && col.key in required && text.isBlank(),
        )
    }
}
