package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How a column's cells take input. */
enum class CellType { Text, Number, Money, Date, Dropdown, Bool, ReadOnly }

/** One cell: its row's id ("__add__" for the add row) and its column's key. */
internal data class CellRef(val row: Any?, val key: String)

/** A cell whose change is being sent, or was refused. */
internal enum class CellStatus { Saving, Failed }

/** How many columns stay in place while the rest pan sideways. */
internal class Freeze(val count: Int)

/** One item of a cell's menu; [current] marks the cell's own value. */
internal class Choice(val value: String, val current: Boolean)

/** The sheet's update callback: the row and its changed cells; returns a message or null. */
internal typealias EditCall = suspend (Any?, Map<String, String>) -> String?

/** The sheet's add callback: the new row's cells; returns a message or null. */
internal typealias AddCall = suspend (Map<String, String>) -> String?

/** The sheet's before-change hook: the add row's cells (to change in place) and the changed key. */
internal typealias CellHook = (MutableMap<String, String>, String) -> Unit

internal fun setMenuFor(menuFor: MutableState<CellRef?>, cell: CellRef?) {
    menuFor.value = cell
}

internal fun setEditText(editText: MutableState<TextFieldValue>, text: TextFieldValue) {
    editText.value = text
}

/** A Bool column offers Yes and No; a Dropdown its options. */
internal fun optionsOf(col: GridColumn<Any?>): List<String> =
    if (col.type == CellType.Bool) listOf(YES, NO) else col.options()

internal fun choices(options: List<String>, raw: String): List<Choice> = options.map { Choice(it, it == raw) }

internal fun cancelTyping(restingFocus: FocusRequester, editing: MutableState<Boolean>) {
    editing.value = false
    // Moving focus off the text box puts the keyboard away.
    restingFocus.requestFocus()
}

/** Stops typing; with [save], what was typed goes through [commit]. */
internal fun finishTyping(
    restingFocus: FocusRequester, selected: MutableState<CellRef?>, editing: MutableState<Boolean>,
    columns: List<GridColumn<Any?>>, editText: MutableState<TextFieldValue>,
    status: SnapshotStateMap<CellRef, CellStatus>, draft: SnapshotStateMap<String, String>,
    onAddCellChanged: CellHook, canAdd: (Map<String, String>) -> Boolean, required: List<String>,
    byId: Map<Any, Any?>, onEdit: EditCall?, scope: CoroutineScope, problem: MutableState<String?>,
    onAdd: AddCall?, adding: MutableState<Boolean>, addDefaults: () -> Map<String, String>,
    sideScroll: SideScroll, freeze: Freeze, density: Density, menuFor: MutableState<CellRef?>,
    dateFor: MutableState<CellRef?>, save: Boolean = true,
) {
    val typing = editing.value
    cancelTyping(restingFocus, editing)
    val cell = selected.value ?: return
    val col = columns.firstOrNull { it.key == cell.key } ?: return
    if (!save || !typing) return
    commit(
        status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problem, onAdd, adding,
        addDefaults, columns, sideScroll, selected, freeze, density, menuFor, dateFor, editText, editing,
        cell, col, editText.value.text, cell.row == "__add__",
    )
}

/**
 * A value for a cell. In the add row it goes into the draft, runs the sheet's before-change hook
 * and sends the row once it is valid; in a row it goes through the sheet's update callback.
 */
internal fun commit(
    status: SnapshotStateMap<CellRef, CellStatus>, draft: SnapshotStateMap<String, String>,
    onAddCellChanged: CellHook, canAdd: (Map<String, String>) -> Boolean, required: List<String>,
    byId: Map<Any, Any?>, onEdit: EditCall?, scope: CoroutineScope, problem: MutableState<String?>,
    onAdd: AddCall?, adding: MutableState<Boolean>, addDefaults: () -> Map<String, String>,
    columns: List<GridColumn<Any?>>, sideScroll: SideScroll, selected: MutableState<CellRef?>,
    freeze: Freeze, density: Density, menuFor: MutableState<CellRef?>, dateFor: MutableState<CellRef?>,
    editText: MutableState<TextFieldValue>, editing: MutableState<Boolean>,
    cell: CellRef, col: GridColumn<Any?>, value: String, addRow: Boolean = false,
) {
    val parse = col.parse
    val stored = if (parse == null || value.isBlank()) value else parse(value) ?: run {
        problem.value = "Could not read \"$value\" as ${col.title}."
        return
    }
    if (addRow) {
        draft[col.key] = stored
        onAddCellChanged(draft, col.key)
        if (onAdd == null || adding.value || !canAdd(draft)) return
        adding.value = true
        scope.launch {
            val message = onAdd(draft.toMap())
            adding.value = false
            problem.value = message
            if (message == null) {
                // Sent: the add row starts again from the defaults.
                draft.clear()
                draft.putAll(addDefaults())
                status.keys.filter { it.row == "__add__" }.forEach { status.remove(it) }
                if (selected.value?.row == "__add__") selected.value = null
            }
        }
        return
    }
    val row = byId[cell.row ?: return]
    if (onEdit == null || stored == col.value(row)) return
    status[cell] = CellStatus.Saving
    scope.launch {
        val message = onEdit(row, mapOf(col.key to stored))
        if (message == null) status.remove(cell) else status[cell] = CellStatus.Failed
        problem.value = message
    }
}

/**
 * Tap on a cell: the first tap selects it (a list or date cell opens at once), a tap on the
 * selected cell starts typing. A link cell runs its link.
 */
internal fun tap(
    byId: Map<Any, Any?>, selected: MutableState<CellRef?>, status: SnapshotStateMap<CellRef, CellStatus>,
    restingFocus: FocusRequester, editing: MutableState<Boolean>, columns: List<GridColumn<Any?>>,
    editText: MutableState<TextFieldValue>, draft: SnapshotStateMap<String, String>,
    onAddCellChanged: CellHook, canAdd: (Map<String, String>) -> Boolean, required: List<String>,
    onEdit: EditCall?, scope: CoroutineScope, problem: MutableState<String?>, onAdd: AddCall?,
    adding: MutableState<Boolean>, addDefaults: () -> Map<String, String>, sideScroll: SideScroll,
    freeze: Freeze, density: Density, menuFor: MutableState<CellRef?>, dateFor: MutableState<CellRef?>,
    selectedRow: MutableState<Any?>, shown: List<Any?>, firstNumber: Int, cell: CellRef, col: GridColumn<Any?>,
) {
    val addRow = cell.row == "__add__"
    val row = if (addRow) null else byId[cell.row ?: return]
    if (!addRow) col.link?.invoke(row)?.let { it(); return }
    selectedRow.value = null
    val editable = if (addRow) col.inAddRow && col.computed == null
    else onEdit != null && col.type != CellType.ReadOnly && col.editable(row)
    val picked = col.type == CellType.Dropdown || col.type == CellType.Bool || col.type == CellType.Date
    if (selected.value != cell) {
        if (editing.value) {
            finishTyping(
                restingFocus, selected, editing, columns, editText, status, draft, onAddCellChanged, canAdd,
                required, byId, onEdit, scope, problem, onAdd, adding, addDefaults, sideScroll, freeze,
                density, menuFor, dateFor,
            )
        }
        selected.value = cell
        reveal(scope, sideScroll, columns, freeze, density, col)
        if (!picked) return
    }
    if (!editable || editing.value) return
    when (col.type) {
        CellType.Dropdown, CellType.Bool -> setMenuFor(menuFor, cell)
        CellType.Date -> dateFor.value = cell
        else -> {
            val now = if (addRow) draft[col.key].orEmpty() else col.value(row)
            editText.value = TextFieldValue(now, TextRange(now.length))
            editing.value = true
        }
    }
}

/** Pans the side table so that [col] is in view; frozen columns are always in view. */
private fun reveal(
    scope: CoroutineScope, sideScroll: SideScroll, columns: List<GridColumn<Any?>>, freeze: Freeze,
    density: Density, col: GridColumn<Any?>,
) {
    val side = columns.drop(freeze.count)
    val index = side.indexOf(col)
    if (index < 0) return
    val start = with(density) { side.take(index).sumOf { it.width.roundToPx() } }
    val end = start + with(density) { col.width.roundToPx() }
    val target = when {
        start < sideScroll.value -> start
        end > sideScroll.value + sideScroll.viewport -> end - sideScroll.viewport
        else -> return
    }
    scope.launch { sideScroll.animateScrollTo(target) }
}

/** Tap on a row's number: ends typing, marks the whole row and opens its actions. */
internal fun <T> rowNumberClick(
    id: Any, actions: (T, String) -> List<RowAction>, row: T, restingFocus: FocusRequester,
    selectedState: MutableState<CellRef?>, editingState: MutableState<Boolean>, columns: List<GridColumn<Any?>>,
    editTextState: MutableState<TextFieldValue>, status: SnapshotStateMap<CellRef, CellStatus>,
    draft: SnapshotStateMap<String, String>, onAddCellChanged: CellHook, canAdd: (Map<String, String>) -> Boolean,
    required: List<String>, byId: Map<Any, Any?>, onEdit: EditCall?, scope: CoroutineScope,
    problemState: MutableState<String?>, onAdd: AddCall?, addingState: MutableState<Boolean>,
    addDefaults: () -> Map<String, String>, sideScroll: SideScroll, freeze: Freeze, density: Density,
    menuForState: MutableState<CellRef?>, dateForState: MutableState<CellRef?>,
    selectedRowState: MutableState<Any?>, shown: List<T>, firstNumber: Int,
    menuColumnState: MutableState<String?>, rowMenuState: MutableState<Any?>,
): () -> Unit = {
    finishTyping(
        restingFocus, selectedState, editingState, columns, editTextState, status, draft, onAddCellChanged,
        canAdd, required, byId, onEdit, scope, problemState, onAdd, addingState, addDefaults, sideScroll,
        freeze, density, menuForState, dateForState,
    )
    // The column of the cell selected in this row tells the actions which column they are for.
    menuColumnState.value = selectedState.value?.takeIf { it.row == id }?.key
    selectedState.value = null
    selectedRowState.value = id
    if (actions(row, currentMenuColumn(menuColumnState)).isNotEmpty()) rowMenuState.value = id
}

internal fun rowMenuDismiss(rowMenuState: MutableState<Any?>): () -> Unit = { rowMenuState.value = null }

/** A row action: asks first when it has a confirm text, else runs and shows its message. */
internal fun rowActionClick(
    action: RowAction,
    rowMenuState: MutableState<Any?>,
    askingState: MutableState<RowAction?>,
    scope: CoroutineScope,
    problemState: MutableState<String?>,
): () -> Unit = {
    rowMenuState.value = null
    if (action.confirm != null) askingState.value = action
    else scope.launch { problemState.value = action.run() }
}

internal fun currentRowMenu(rowMenuState: MutableState<Any?>): Any? = rowMenuState.value

internal fun currentMenuColumn(menuColumnState: MutableState<String?>): String = menuColumnState.value.orEmpty()

internal fun currentSelected(selectedState: MutableState<CellRef?>): CellRef? = selectedState.value
