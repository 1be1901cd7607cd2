/*
 * Draws a spreadsheet-like grid of typed columns, with a row-number gutter and optional extras: a
 * search field, a + Add button, an add row, a totals row and a status line. DataGrid holds all
 * interaction state in remembered values: selection, typing, open menus and dialogs, per-cell
 * status, the add row's draft and the search query. It passes these same objects to the cell
 * builders and to finishTyping and commit, so they all read and write one shared copy. Frozen
 * columns are laid out normally. The remaining columns go into SidePart boxes that share a single
 * SideScroll, so the header, every row, the add row and the totals row pan sideways together.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvario.kitchen.ui.rupees
import kotlinx.coroutines.launch

/**
 * A sheet of [rows], one row each, in [columns]: a header, a gutter of row numbers (tap one for the
 * row's [actions]), the first [frozenColumns] columns kept in place while the rest pan sideways.
 *
 * - [onEdit] saves a changed cell of a row (null: the rows are read-only); it returns the message
 *   to show, or null.
 * - [onAdd] sends the add row at the bottom once [canAdd] holds for its cells; without it there is
 *   no add row. The add row starts from [addDefaults]; [onAddCellChanged] runs on each of its
 *   changes with its cells (to change in place) and the changed key; [required] cells are marked
 *   once typing starts.
 * - [rowLocked] rows take no edits and, like [rowTint] and [asNote] rows, read grey.
 * - [searchable] shows Search at the top; [search] may turn what is typed into a row filter of its
 *   own, else a row shows when a cell holds the text.
 * - [showTotals] adds a row of the money columns' totals; [records] names the rows in the empty
 *   message; [summary] is drawn above the header; [status] is the line below the grid.
 */
@Composable
fun <R> DataGrid(
    rows: List<R>,
    rowId: (R) -> Any,
    columns: List<GridColumn<R>>,
    onEdit: (suspend (R, Map<String, String>) -> String?)? = null,
    onAdd: (suspend (Map<String, String>) -> String?)? = null,
    canAdd: (Map<String, String>) -> Boolean = { true },
    required: List<String> = emptyList(),
    addDefaults: () -> Map<String, String> = { emptyMap() },
    onAddCellChanged: (MutableMap<String, String>, String) -> Unit = { _, _ -> },
    actions: (R, String) -> List<RowAction> = { _, _ -> emptyList() },
    frozenColumns: Int = 1,
    rowLocked: (R) -> Boolean = { false },
    rowTint: (R) -> Boolean = { false },
    searchable: Boolean = false,
    search: ((String) -> ((R) -> Boolean)?)? = null,
    showTotals: Boolean = false,
    records: String = "rows",
    summary: (@Composable () -> Unit)? = null,
    asNote: (R) -> Boolean = { false },
    status: String? = null,
) {
    // Inside, rows are plain values and columns read them as such.
    @Suppress("UNCHECKED_CAST")
    val gridColumns = columns as List<GridColumn<Any?>>
    // onEdit is cast the same way to the EditCall? type that the cell builders take; null still
    // means the rows are read-only.
    @Suppress("UNCHECKED_CAST")
    val edit = onEdit as EditCall?
    @Suppress("UNCHECKED_CAST")
    val rowActions = actions as (Any?, String) -> List<RowAction>

    // This scope runs the suspend save and add calls, the row actions and the scroll to the add
    // row.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The selected cell, by row id and column key. The add row uses the row id "__add__".
    val selected = remember { mutableStateOf<CellRef?>(null) }
    // True while the selected cell is being typed into; editText holds that text and its cursor.
    val editing = remember { mutableStateOf(false) }
    val editText = remember { mutableStateOf(TextFieldValue()) }
    // menuFor and dateFor each name the cell whose choice menu or date dialog is open, or null
    // when none is open.
    val menuFor = remember { mutableStateOf<CellRef?>(null) }
    val dateFor = remember { mutableStateOf<CellRef?>(null) }
    // selectedRow and rowMenu hold row ids taken from rowId, not row objects.
    val selectedRow = remember { mutableStateOf<Any?>(null) }
    val rowMenu = remember { mutableStateOf<Any?>(null) }
    val menuColumn = remember { mutableStateOf<String?>(null) }
    // A row action waiting for confirmation in the dialog at the end of this function.
    val asking = remember { mutableStateOf<RowAction?>(null) }
    // The last message from a save or action. While it is set, it replaces status in the line
    // below the grid.
    val problem = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Per-cell status, keyed by cell, for rows and the add row alike.
    val cellStatus = remember { mutableStateMapOf<CellRef, CellStatus>() }
    // Seeded from addDefaults only on first composition. Defaults that change later do not reseed
    // the draft through this line.
    val draft = remember { mutableStateMapOf<String, String>().apply { putAll(addDefaults()) } }
    val restingFocus = remember { FocusRequester() }
    val sideScroll = remember { SideScroll() }
    val query = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Split by position: a frozenColumns larger than the column count freezes every column and
    // leaves the side part empty. A value of 0 freezes none, and freezeEdge is then null.
    val freeze = Freeze(frozenColumns)
    val frozen = gridColumns.take(frozenColumns)
    val side = gridColumns.drop(frozenColumns)
    val freezeEdge = frozen.lastOrNull()
    // Recomputed on every composition from the side columns' widths in pixels. For example, widths
    // of 100 dp and 80 dp at density 2 give 360.
    sideScroll.contentWidth = with(density) { side.sumOf { it.width.roundToPx() } }
    // Only a sheet that takes input shades its read-only cells.
    val shadeReadOnly = onEdit != null || onAdd != null
    // If two rows share an id, associateBy keeps the later one.
    val byId: Map<Any, Any?> = rows.associateBy(rowId)
    val typed = query.value.trim()
    // A blank query means no filter. If search is absent or returns null for the text, the
    // fallback is a case-insensitive match on each cell's raw or shown value. For example, "12"
    // matches a raw value of "1200" even when it is shown formatted.
    val match: ((R) -> Boolean)? = if (typed.isEmpty()) null else search?.invoke(typed) ?: { row ->
        gridColumns.any { col -> col.value(row).contains(typed, true) || col.show(col.value(row)).contains(typed, true) }
    }
    // Filtering here also limits the totals row and the + Add scroll target to the rows shown.
    val shown = if (match == null) rows else rows.filter(match)
    // The add row counts as started while it is being typed into, or once any draft key differs
    // from a fresh call to addDefaults. For example, with defaults {date} and a typed qty "3", it
    // counts as started.
    val started = (editing.value && selected.value?.row == "__add__") ||
        draft.keys.any { draft[it] != addDefaults()[it] }

    Column(Modifier.fillMaxSize()) {
        // The toolbar is drawn only if there is something to put in it. The Spacer keeps + Add on
        // the right when there is no search field.
        if (searchable || onAdd != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (searchable) {
                    OutlinedTextField(
                        query.value, { query.value = it }, Modifier.weight(1f),
                        placeholder = { Text("Search") }, singleLine = true,
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // The button first settles any open edit through finishTyping, then selects the
                // add row's first input cell and scrolls to it. The target index is shown.size,
                // plus one when the empty message item comes before the add row: 0 rows gives
                // index 1, and 5 rows gives index 5.
                if (onAdd != null) {
                    // "+ Add" goes to the add row at the bottom: its first input cell is selected,
                    // ready for typing when it takes text.
                    Button(
                        onClick = {
                            finishTyping(
                                restingFocus, selected, editing, gridColumns, editText, cellStatus, draft,
                                onAddCellChanged, canAdd, required, byId, edit, scope, problem, onAdd, adding,
                                addDefaults, sideScroll, freeze, density, menuFor, dateFor,
                            )
                            selectedRow.value = null
                            gridColumns.firstOrNull { it.inAddRow && it.computed == null }?.let { col ->
                                selected.value = CellRef("__add__", col.key)
                                // Only text, number and money cells start typing at once, with the
                                // cursor after the current draft text. Other types are only
                                // selected.
                                if (col.type == CellType.Text || col.type == CellType.Number || col.type == CellType.Money) {
                                    val now = draft[col.key].orEmpty()
                                    editText.value = TextFieldValue(now, TextRange(now.length))
                                    editing.value = true
                                }
                            }
                            scope.launch { listState.animateScrollToItem(shown.size + if (shown.isEmpty()) 1 else 0) }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = excelGreen),
                        modifier = Modifier.padding(start = 8.dp),
                    ) { Text("+ Add") }
                }
            }
        }
        summary?.invoke()
        // The sideways pan sits on the whole grid, so a swipe on the header or on any row moves
        // the side columns; vertical scrolling belongs to the LazyColumn.
        Column(Modifier.weight(1f).scrollable(sideScroll.state, Orientation.Horizontal)) {
            // Min intrinsic height makes every cell in a row as tall as the tallest one, since
            // each SidePart fills the row's height.
            Row(Modifier.height(IntrinsicSize.Min)) {
                CornerCell()
                frozen.forEach { HeaderCell(it, it == freezeEdge) }
                // Only the header measures the viewport width; every row reuses that width through
                // the shared SideScroll.
                SidePart(sideScroll, measure = true) { side.forEach { HeaderCell(it, false) } }
            }
            LazyColumn(Modifier.weight(1f), state = listState) {
                itemsIndexed(shown) { index, row ->
                    val id = rowId(row)
                    // A locked row's cells get no edit call, so they cannot be changed; it is also
                    // drawn grey, like tinted and note rows.
                    val locked = rowLocked(row)
                    val content = DataGridCellContent(
                        id, row, if (locked) null else edit, cellStatus, selectedRow.value == id, shadeReadOnly,
                        freezeEdge, gridColumns, onAddCellChanged, canAdd, onAdd, scope, addDefaults, required,
                        freeze, density, byId, shown, 1, locked || rowTint(row) || asNote(row), selected,
                        editing, editText, menuFor, restingFocus, draft, problem, adding, sideScroll, dateFor,
                        selectedRow,
                    )
                    Row(Modifier.height(IntrinsicSize.Min)) {
                        // The gutter cell is built by GridCell and then invoked. It is given the
                        // row index and the row actions.
                        GridCell<Any?>(
                            index, 1, selectedRow.value == id, id, gridColumns, onAddCellChanged, canAdd, onAdd,
                            scope, addDefaults, required, freeze, density, edit, byId, shown, rowActions, row,
                            selected, restingFocus, editing, editText, cellStatus, draft, problem, adding, sideScroll,
                            menuFor, dateFor, selectedRow, menuColumn, rowMenu, asking,
                        ).invoke()
                        frozen.forEach { content(it) }
                        SidePart(sideScroll) { side.forEach { content(it) } }
                    }
                }
                // Only a sheet with an add row shows the empty message here. That message is also
                // why the + Add scroll target moves down by one on an empty sheet.
                if (onAdd != null) {
                    if (shown.isEmpty()) item { DataGridEmptyMessage(records) }
                    item {
                        val cell = DataGridColumnCell(
                            draft, cellStatus, shadeReadOnly, freezeEdge, started, required, gridColumns,
                            onAddCellChanged, canAdd, onAdd, scope, addDefaults, freeze, density, edit, byId,
                            shown, 1, selected, editing, editText, menuFor, restingFocus, problem, adding,
                            sideScroll, dateFor, selectedRow,
                        )
                        Row(Modifier.height(IntrinsicSize.Min)) {
                            // The add row's gutter cell comes from RowCellContent instead of
                            // GridCell.
                            RowCellContent(
                                gridColumns, onAddCellChanged, canAdd, onAdd, scope, addDefaults, required, freeze,
                                density, edit, byId, selected, adding, draft, restingFocus, editing, editText,
                                cellStatus, problem, sideScroll, menuFor, dateFor, rowMenu, shown, 1,
                            )
                            frozen.forEach { cell(it) }
                            SidePart(sideScroll) { side.forEach { cell(it) } }
                        }
                    }
                }
                // Values that are not numbers count as 0. For example, "12.5", "abc" and "7" total
                // 19.5. Only the shown rows are summed, so a search changes the totals.
                if (showTotals) item {
                    // Each money column's total over the rows shown.
                    val total = { col: GridColumn<Any?> ->
                        if (col.money) rupees(shown.sumOf { col.value(it).toDoubleOrNull() ?: 0.0 }) else ""
                    }
                    Row(Modifier.height(IntrinsicSize.Min)) {
                        CornerCell()
                        frozen.forEachIndexed { i, col ->
                            PlainCell(col.width, if (i == 0 && !col.money) "Total" else total(col), col.isNumeric, col == freezeEdge)
                        }
                        SidePart(sideScroll) { side.forEach { PlainCell(it.width, total(it), it.isNumeric, false) } }
                    }
                }
            }
        }
        (problem.value ?: status)?.let { line ->
            Text(
                line, Modifier.fillMaxWidth().background(gridHeader).padding(horizontal = 10.dp, vertical = 4.dp),
                color = HeaderInk, fontSize = 12.sp, letterSpacing = 0.sp,
            )
        }
        // Where focus rests when no cell is being typed in.
        Box(Modifier.focusRequester(restingFocus).focusable())
    }

    // If the column or the row no longer exists, the dialog simply does not open. The add row's
    // current value comes from the draft; any other row's comes from its column.
    dateFor.value?.let { cell ->
        val col = gridColumns.firstOrNull { it.key == cell.key } ?: return@let
        val addRow = cell.row == "__add__"
        val now = if (addRow) draft[col.key].orEmpty() else col.value(byId[cell.row ?: return@let] ?: return@let)
        DateDialog(now, { dateFor.value = null }) { picked ->
            dateFor.value = null
            commit(
                cellStatus, draft, onAddCellChanged, canAdd, required, byId, edit, scope, problem, onAdd, adding,
                addDefaults, gridColumns, sideScroll, selected, freeze, density, menuFor, dateFor, editText,
                editing, cell, col, picked, addRow,
            )
        }
    }

    // Confirming closes the dialog and runs the action in the scope. Whatever it returns, a
    // message or null, replaces the status-line message.
    asking.value?.let { action ->
        AlertDialog(
            onDismissRequest = { asking.value = null },
            text = { Text(action.confirm.orEmpty()) },
            confirmButton = {
                TextButton(onClick = {
                    asking.value = null
                    scope.launch { problem.value = action.run() }
                }) {
                    // Actions marked danger label their button in the theme's error colour.
                    Text(action.label, color = if (action.danger) MaterialTheme.colorScheme.error else excelGreen)
                }
            },
            dismissButton = { TextButton(onClick = { asking.value = null }) { Text("Cancel") } },
        )
    }
}

/** The columns after the frozen ones, panned sideways by [sideScroll]; [measure] takes its width. */
@Composable
private fun RowScope.SidePart(sideScroll: SideScroll, measure: Boolean = false, content: @Composable () -> Unit) {
    // Takes whatever width the frozen cells leave. Clipping hides side columns that are panned
    // past either edge.
    Box(
        Modifier.weight(1f).fillMaxHeight().clipToBounds()
            .then(if (measure) Modifier.onSizeChanged { sideScroll.viewport = it.width } else Modifier),
    ) {
        // The unbounded width lets the row be wider than its box. The offset shifts it left by the
        // scroll value, so a value of 120 draws the content 120 px to the left.
        Row(Modifier.wrapContentWidth(Alignment.Start, unbounded = true).offset { IntOffset(-sideScroll.value, 0) }) {
            content()
        }
    }
}
