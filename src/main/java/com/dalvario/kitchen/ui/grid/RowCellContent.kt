package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

    // The add row's gutter cell: shows the number the new row would get, or a spinner while the
    // row saves. Clicking it opens a menu that clears the draft.
    @Composable
    internal fun RowCellContent(
        columns: List<GridColumn<Any?>>,
        onAddCellChanged: CellHook,
        canAdd: (Map<String, String>) -> Boolean,
        onAdd: AddCall?,
        scope: CoroutineScope,
        addDefaults: () -> Map<String, String>,
        required: List<String>,
        freeze: Freeze,
        density: Density,
        onEdit: EditCall?,
        byId: Map<Any, Any?>,
        selected: MutableState<CellRef?>,
        adding: MutableState<Boolean>,
        draft: SnapshotStateMap<String, String>,
        restingFocus: FocusRequester,
        editing: MutableState<Boolean>,
        editText: MutableState<TextFieldValue>,
        status: SnapshotStateMap<CellRef, CellStatus>,
        problem: MutableState<String?>,
        sideScroll: SideScroll,
        menuFor: MutableState<CellRef?>,
        dateFor: MutableState<CellRef?>,
        rowMenu: MutableState<Any?>,
        shown: List<Any?>,
        firstNumber: Int
    ) {
        // Reading selected, adding and rowMenu during composition makes this cell redraw whenever
        // any of them changes.
            // The whole gutter is the click target. It is disabled while adding is true, so the
            // draft cannot be cleared or its menu opened mid-save.
            Box(
                modifier = Modifier.cell(
                    width = GutterWidth,
                    background = if (selected.value?.row == "__add__") HeaderSelected else gridHeader,
                    true,
                    // Marks the gutter while the add row holds the selection.
                    mark = if (selected.value?.row == "__add__") Mark.Beside else Mark.None
                ).clickable(
                        enabled = !adding.value,
                        onClickLabel = "Row menu",
                        onClick = {
                            // Finish any typing in progress first.
                            finishTyping(restingFocus, selected, editing, columns, editText, status, draft, onAddCellChanged, canAdd, required, byId, onEdit, scope, problem, onAdd, adding, addDefaults, sideScroll, freeze, density, menuFor, dateFor)
                            // Only offer a menu when there is something to clear.
                            if (draft.keys.any { draft[it] != addDefaults()[it] })
                                rowMenu.value = "__add__"
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // rowMenu is shared among rows. This menu shows only while it holds the add row's
                // key "__add__", and any dismissal closes it by setting null.
                DropdownMenu(
                    expanded = rowMenu.value == "__add__",
                    onDismissRequest = { rowMenu.value = null }
                ) {
                    // Clear resets to the defaults, not to empty: clearing first drops keys the
                    // defaults lack, then the defaults refill the draft. The error text and every
                    // add-row cell status go too. filter copies the matching keys into a list
                    // before any removal, so the map is never changed while its keys are being
                    // iterated.
                    DropdownMenuItem(
                        text = { Text("Clear") },
                        onClick = {
                            rowMenu.value = null
                            draft.clear()
                            draft.putAll(addDefaults())
                            problem.value = null
                            status.keys.filter { it.row == "__add__" }.forEach { status.remove(it) }
                        }
                    )
                }
                // With 20 rows shown and firstNumber 1, the gutter reads 21.
                if (adding.value) {
                    // Saving: a spinner replaces the row number.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    // Not saving: the new row would be numbered this (its position among what is shown).
                    NumberText((shown.size + firstNumber).toString(), highlighted = selected.value?.row == "__add__")
                }
            }
        }
