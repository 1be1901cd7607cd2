/*
 * Draws the grid's cells with Compose. A shared `Modifier.cell` box gives the gutter, header,
 * value, corner and totals cells the same width, minimum height, background and hand-drawn grid
 * lines, and each composable fills that box with its own text. `ValueCell` holds no editing state
 * of its own. The caller passes `editing`, `editValue` and `menuOpen`, and gets taps, typing,
 * finish, cancel and menu picks back through callbacks, so the caller decides when a cell switches
 * between reading text and the edit box. `DateDialog` converts between `YYYY-MM-DD` strings and
 * the picker's epoch milliseconds, always at UTC.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Grid palette, from the app theme's green, lines and greys.
 */
val excelGreen = Color(0xFF107C41)
/**
 * The thin line drawn along the bottom and right side of every cell by `Modifier.cell`.
 */
val gridLine = Color(0xFFD4D4D4)
val gridHeader = Color(0xFFF3F3F3)
val gridReadOnly = Color(0xFFF7F7F7)
/**
 * Also the colour of the heavier frozen-edge line, of greyed values and of the ▾ mark on list
 * cells.
 */
internal val HeaderInk = Color(0xFF5F5F5F)
internal val HeaderSelected = Color(0xFFD3E8DB)
internal val RowSelected = Color(0xFFE9F4EE)
/**
 * The ink for readable values, for the edit box's text and for totals.
 */
private val CellInk = Color(0xFF1F1F1F)
/**
 * Colours the required `*` and the ✕ that cancels typing.
 */
private val ErrorInk = Color(0xFFB91C1C)

/**
 * `GutterCell` and `CornerCell` share this width, so the row numbers line up under the blank
 * corner.
 */
internal val GutterWidth = 40.dp
/**
 * Serves both as the minimum cell height and as the distance the ✓ ✕ popup is moved down from an
 * editing cell.
 */
internal val CellHeight = 32.dp

/**
 * A cell's box: its width, at least one line high, its background and the grid lines below and
 * to the right. [edge] draws the heavier line after the frozen columns; [mark] a bar beside it.
 */
internal fun Modifier.cell(width: Dp, background: Color, edge: Boolean = false, mark: Mark = Mark.None): Modifier =
    this.width(width)
        .fillMaxHeight()
        .heightIn(min = CellHeight)
        .background(background)
        .drawBehind {
            // `drawBehind` comes before `padding`, so the lines and background span the full width
            // while only the content is inset by 6dp. A line is centred on its coordinates, so
            // each one is drawn half its width in from the edge to keep it inside the box. At
            // density 2, 1dp is 2px, and the bottom line sits at height − 1px.
            val line = 1.dp.toPx()
            drawLine(gridLine, Offset(0f, size.height - line / 2), Offset(size.width, size.height - line / 2), line)
            // `edge` doubles the right line to 2dp and switches it to `HeaderInk`, which marks
            // where the frozen columns end.
            val right = if (edge) 2.dp.toPx() else line
            drawLine(if (edge) HeaderInk else gridLine, Offset(size.width - right / 2, 0f), Offset(size.width - right / 2, size.height), right)
            // The `Beside` bar is 3dp wide on the inner right edge, drawn after the grid line so
            // it covers it.
            if (mark == Mark.Beside) drawRect(excelGreen, Offset(size.width - 3.dp.toPx(), 0f), Size(3.dp.toPx(), size.height))
        }
        .padding(horizontal = 6.dp)

/** A row number in the gutter. */
@Composable
internal fun NumberText(text: String, highlighted: Boolean) {
    // A highlighted number turns bold green. With `maxLines` 1 the number stays on a single line
    // in the 40dp gutter.
    Text(
        text, color = if (highlighted) excelGreen else HeaderInk, fontSize = 12.sp, maxLines = 1,
        fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal, letterSpacing = 0.sp,
    )
}

/** A row's number; tapping it opens [menu]. */
@Composable
internal fun GutterCell(number: String, selected: Boolean, onClick: () -> Unit, menu: @Composable () -> Unit) {
    // The gutter always gets the heavier right edge. Selecting the row shades it and adds the
    // green bar.
    Box(
        Modifier.cell(GutterWidth, if (selected) HeaderSelected else gridHeader, true, if (selected) Mark.Beside else Mark.None)
            .clickable(onClickLabel = "Row menu", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The menu is composed inside the same Box, so a dropdown it shows is placed against this
        // cell.
        menu()
        NumberText(number, highlighted = selected)
    }
}

/** A column's title in the header row. */
@Composable
internal fun HeaderCell(col: GridColumn<Any?>, edge: Boolean) {
    // Numeric columns align their titles to the end, matching their right-aligned values. Long
    // titles are cut with an ellipsis.
    Box(Modifier.cell(col.width, gridHeader, edge), contentAlignment = if (col.isNumeric) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(col.title, color = HeaderInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, letterSpacing = 0.sp)
    }
}

/**
 * One cell: its value as it reads, or the edit box while typing (with ✓ and ✕ below it), and the
 * menu of choices for a list cell.
 */
@Composable
internal fun ValueCell(
    col: GridColumn<Any?>,
    text: String,
    status: CellStatus?,
    pickable: Boolean,
    shade: Color,
    frozenEdge: Boolean,
    sel: Boolean,
    numeric: Boolean,
    editing: Boolean,
    editValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    onTap: () -> Unit,
    menuOpen: Boolean,
    choices: () -> List<Choice>,
    onDismissMenu: () -> Unit,
    onPickOption: (String) -> Unit,
    grey: Boolean = false,
    bold: Boolean = false,
    hasLink: Boolean = false,
    inkColor: Color? = null,
    wrap: Boolean = false,
    showRequired: Boolean = false,
) {
    // A refused change shades the cell light red in place of `shade`. A change still being sent
    // keeps `shade` and shows the spinner instead.
    val background = if (status == CellStatus.Failed) Color(0xFFFDECEA) else shade
    // The 2dp border marks the selected cell. Every tap on the box goes to `onTap`, which decides
    // whether it selects the cell or starts typing.
    Box(
        Modifier.cell(col.width, background, frozenEdge)
            .then(if (sel) Modifier.border(2.dp, excelGreen) else Modifier)
            .clickable(onClick = onTap),
        contentAlignment = if (numeric) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // In edit mode the text lives in `editValue` and each keystroke goes back through
        // `onValueChange`. The keyboard type follows the column's `isNumeric`, while the alignment
        // follows the `numeric` argument.
        if (editing) {
            // The requester is remembered so that the same one is attached to the field and asked
            // for focus across recompositions.
            val focus = remember { FocusRequester() }
            BasicTextField(
                value = editValue,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxSize().padding(vertical = 6.dp).focusRequester(focus),
                singleLine = true,
                textStyle = TextStyle(fontSize = 14.sp, color = CellInk, textAlign = if (numeric) TextAlign.End else TextAlign.Start),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (col.isNumeric) KeyboardType.Decimal else KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onFinish() }),
            )
            // `LaunchedEffect(Unit)` runs once each time the field enters composition, so the
            // keyboard opens as soon as typing starts, without a second tap. The Done key on the
            // keyboard calls `onFinish`, just as ✓ does.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // `Popup` offsets are in pixels, so `CellHeight` is converted first. At density 2,
            // 32dp becomes 64px.
            val below = with(LocalDensity.current) { CellHeight.roundToPx() }
            // The ✓ ✕ row is aligned to the cell's lower left and then moved down by one
            // `CellHeight`, so it floats below the edit box.
            Popup(alignment = Alignment.BottomStart, offset = IntOffset(0, below)) {
                Row(Modifier.background(Color.White).border(1.dp, gridLine)) {
                    Text("✓", Modifier.clickable(onClickLabel = "Done", onClick = onFinish).padding(horizontal = 14.dp, vertical = 6.dp), color = excelGreen, fontSize = 18.sp)
                    Text("✕", Modifier.clickable(onClickLabel = "Cancel", onClick = onCancel).padding(horizontal = 14.dp, vertical = 6.dp), color = ErrorInk, fontSize = 18.sp)
                }
            }
        } else {
            // Reading mode shows `col.show(text)`, the column's display form of the raw value. A
            // `pickable` cell keeps 12dp free at the end for the ▾. `wrap` lifts the one-line
            // limit and clips instead of adding an ellipsis. The cell then grows, because its
            // height is only a minimum.
            Text(
                col.show(text),
                Modifier.padding(end = if (pickable) 12.dp else 0.dp),
                color = inkColor ?: when {
                    hasLink -> excelGreen
                    grey -> HeaderInk
                    else -> CellInk
                },
                fontSize = 14.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textDecoration = if (hasLink) TextDecoration.Underline else null,
                maxLines = if (wrap) Int.MAX_VALUE else 1,
                softWrap = wrap,
                overflow = if (wrap) TextOverflow.Clip else TextOverflow.Ellipsis,
                letterSpacing = 0.sp,
            )
            // ▾ sits at the end corner to mark a cell that opens a list.
            if (pickable) Text("▾", Modifier.align(Alignment.CenterEnd), color = HeaderInk, fontSize = 12.sp)
            // The required mark sits at the top-left corner, over the value.
            if (showRequired) Text("*", Modifier.align(Alignment.TopStart), color = ErrorInk, fontSize = 12.sp)
            // A 12dp spinner in the top-right corner shows while the change is being sent.
            if (status == CellStatus.Saving) {
                CircularProgressIndicator(Modifier.size(12.dp).align(Alignment.TopEnd), strokeWidth = 1.5.dp)
            }
        }
        // The menu is composed in both modes and shows only when `menuOpen` is true. Because it
        // lives inside the Box, it opens against this cell.
        DropdownMenu(expanded = menuOpen, onDismissRequest = onDismissMenu) {
            // `choices` is called as the items compose, so the list comes from current data. The
            // cell's own value is shown in bold, and a pick passes its text to `onPickOption`.
            choices().forEach { choice ->
                DropdownMenuItem(
                    text = { Text(choice.value, fontWeight = if (choice.current) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { onPickOption(choice.value) },
                )
            }
        }
    }
}

/** Picks a date; [value] and the picked date are `YYYY-MM-DD`. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateDialog(value: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Only the first ten characters are parsed, so a value of the form `YYYY-MM-DDThh:mm` still
    // yields its date. Blank or unreadable input gives null, and the picker then opens with
    // nothing selected.
    val start = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
    // The date becomes midnight UTC in epoch milliseconds, the form the picker's state keeps.
    // Reading it back through `ZoneOffset.UTC` returns the same day whatever the device's zone.
    // Pressing OK with nothing selected dismisses the dialog instead of calling `onPick`.
    val state = rememberDatePickerState(start?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val picked = state.selectedDateMillis
                if (picked == null) onDismiss()
                else onPick(Instant.ofEpochMilli(picked).atZone(ZoneOffset.UTC).toLocalDate().toString())
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        // This is the same state that the OK button reads `selectedDateMillis` from.
        DatePicker(state)
    }
}

/** The gutter's blank corner above the row numbers. */
@Composable
internal fun CornerCell() {
    // The corner uses the gutter's width, background and heavier edge, so the header row starts
    // aligned with the row numbers.
    Box(Modifier.cell(GutterWidth, gridHeader, true))
}

/** A cell of the totals row. */
@Composable
internal fun PlainCell(width: Dp, text: String, numeric: Boolean, edge: Boolean) {
    // Totals use the header background and bold text, and take no taps.
    Box(Modifier.cell(width, gridHeader, edge), contentAlignment = if (numeric) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(text, color = CellInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, letterSpacing = 0.sp)
    }
}
