/*
 * Renders one cell of a grid row as a composable function object. It is built with a row, that
 * row's id and the grid-wide state holders (selection, edit text, open menu, drafts, statuses),
 * then invoked with a column. It derives the cell's flags from the row and that state and passes
 * them to ValueCell. The tap, finish, pick and cancel handlers are remembered action objects that
 * change those shared holders, so every cell that reads them recomposes.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// The body of one cell: gathers the per-cell interaction lambdas and renders ValueCell.
internal class DataGridCellContent(
    val id: Any?,
    val row: Any?,
    val onEdit: EditCall?,
    val status: SnapshotStateMap<CellRef, CellStatus>,
    val wholeRow: Boolean,
    val shadeReadOnly: Boolean,
    val freezeEdge: GridColumn<Any?>?,
    val columns: List<GridColumn<Any?>>,
    val onAddCellChanged: CellHook,
    val canAdd: (Map<String, String>) -> Boolean,
    val onAdd: AddCall?,
    val scope: CoroutineScope,
    val addDefaults: () -> Map<String, String>,
    val required: List<String>,
    val freeze: Freeze,
    val density: Density,
    val byId: Map<Any, Any?>,
    val shown: List<Any?>,
    val firstNumber: Int,
    val grey: Boolean,
    val selected: MutableState<CellRef?>,
    val editing: MutableState<Boolean>,
    val editText: MutableState<TextFieldValue>,
    val menuFor: MutableState<CellRef?>,
    val restingFocus: FocusRequester,
    val draft: SnapshotStateMap<String, String>,
    val problem: MutableState<String?>,
    val adding: MutableState<Boolean>,
    val sideScroll: SideScroll,
    val dateFor: MutableState<CellRef?>,
    val selectedRow: MutableState<Any?>,
) : @Composable (GridColumn<Any?>) -> Unit {

    /**
     * Only the column varies per call; everything else comes from the constructor, so one instance
     * can render any column of its row.
     */
    @Composable
    override fun invoke(
        col: GridColumn<Any?>,
    ) {
        // Pairs the row id with the column key; it is the key into status and the value compared
        // against selected and menuFor.
        val cell = CellRef(id, col.key)
        val raw = col.value(row)
        val kind = col.type
        // All three must hold: the grid has an edit callback, the column type is not ReadOnly, and
        // the column's per-row predicate allows it. A null onEdit therefore makes every cell
        // read-only.
        val editable = onEdit != null && kind != CellType.ReadOnly && col.editable(row)
        val selectedHere = selected.value == cell
        // Null when no status is recorded for this cell.
        val cellStatus = status[cell]
        // Only editable Dropdown and Bool cells are passed as pickable.
        val choosable = editable && (kind == CellType.Dropdown || kind == CellType.Bool)
        // Whole-row selection takes priority; read-only shading applies only when shadeReadOnly is
        // set and the cell is not editable.
        val shade = when {
            wholeRow -> RowSelected
            !editable && shadeReadOnly -> gridReadOnly
            else -> Color.Transparent
        }
        // Whether this column is the frozen edge, which draws the divider.
        val frozenEdge = col == freezeEdge
        // A per-row alignEnd result overrides the column's isNumeric, and only the selected cell
        // can show the editor. Handlers remembered without keys keep their first instance for as
        // long as this cell stays in the composition.
        ValueCell(
            col = col,
            text = raw,
            status = cellStatus,
            pickable = choosable,
            shade = shade,
            frozenEdge = frozenEdge,
            sel = selectedHere,
            numeric = col.alignEnd?.invoke(row) ?: col.isNumeric,
            editing = selectedHere && editing.value,
            editValue = editText.value,
            onValueChange = remember { EditTextChange(editText) },
            onFinish = remember(
                columns, onAddCellChanged, canAdd, onAdd, scope, addDefaults, required,
                freeze, density, onEdit, byId,
            ) {
                // Rebuilt only when a listed key changes; the state holders it receives are not
                // keys.
                FinishTypingAction(
                    restingFocus, selected, editing, columns, editText, status, draft,
                    onAddCellChanged, canAdd, required, byId,
                    onEdit, scope, problem, onAdd, adding, addDefaults,
                    sideScroll, freeze, density, menuFor, dateFor,
                )
            },
            onCancel = remember { CancelTypingAction(restingFocus, editing) },
            onTap = remember(
                columns, onAddCellChanged, canAdd, onAdd, scope, addDefaults, required,
                freeze, density, onEdit, byId, shown, firstNumber, cell, col,
            ) {
                // Unlike onCancel, these keys also include the cell, the column, the shown rows
                // and the first number, so a click always acts on the current position.
                CellTapAction(
                    cell, col, byId, selected, status, restingFocus, editing,
                    columns, editText, draft,
                    onAddCellChanged, canAdd, required, onEdit, scope, problem, onAdd, adding,
                    addDefaults, sideScroll, freeze, density, menuFor, dateFor,
                    selectedRow, shown, firstNumber,
                )
            },
            choices = remember(col, raw) {
                // Options are rebuilt whenever the column or the current raw value changes.
                CellChoices(col, raw)
            },
            menuOpen = menuFor.value == cell,
            onDismissMenu = remember { ClearMenuAction(menuFor) },
            onPickOption = remember(
                onAddCellChanged, canAdd, onAdd, scope, addDefaults, columns,
                required, freeze, density, onEdit, byId, cell, col,
            ) {
                // Keys include the cell and column, so a picked option commits to this cell;
                // editText and editing are passed by name.
                CellCommitAction(
                    cell, col, menuFor, status, draft,
                    onAddCellChanged, canAdd, required, byId,
                    onEdit, scope, problem, onAdd, adding, addDefaults, columns, sideScroll, selected, freeze, density, dateFor,
                    editText = editText,
                    editing = editing,
                )
            },
            grey = grey,
            bold = col.bold(row),
            hasLink = col.link?.let { it(row) != null } == true,
            inkColor = col.ink?.invoke(row),
            wrap = col.spill(row),
        )
    }
}
