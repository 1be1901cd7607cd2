package com.dalvario.kitchen.ui.grid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.ui.rupees
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One column of a table. Every value, dropdown list and edit rule is given as a plain function.
 */
class GridColumn<in R>(
    val key: String,
    val title: String,
    val type: CellType,
    val width: Dp = 120.dp,
    /** The value to show for a row, raw. */
    val value: (R) -> String,
    val options: () -> List<String> = { emptyList() },
    /** Show this column as money. Defaults to Money-typed columns. */
    val money: Boolean = type == CellType.Money,
    /** Whether this cell can be edited for a row. */
    val editable: (R) -> Boolean = { type != CellType.ReadOnly },
    /** Include in the add-row form for new records. */
    val inAddRow: Boolean = type != CellType.ReadOnly,
    /** Optional recompute of this column from the add-row draft (e.g. a line total). */
    val computed: ((Map<String, String>) -> String)? = null,
    val bold: (R) -> Boolean = { false },
    val alignEnd: ((R) -> Boolean)? = null,
    /** Returns a click handler that makes this cell a tappable link, or null for a plain cell. */
    val link: ((R) -> (() -> Unit)?)? = null,
    /** Per-cell text colour. */
    val ink: ((R) -> Color?)? = null,
    /** Whether the content of this cell may spill onto more lines. */
    val spill: (R) -> Boolean = { false },
    /** How a cell renders its value. By default a Money column shows as ₹ and a Date column
     *  as a readable date; the real value is what's saved. */
    val display: ((String) -> String)? = null,
    /** How a typed/picked value is stored; null when the text can't be read. */
    val parse: ((String) -> String?)? = null,
    /** An example value for the cell. */
    val example: String = "",
) {
    // A non-Money column with money set also counts as numeric.
    val isNumeric get() = type == CellType.Number || type == CellType.Money || money

    /** The saved value as it reads in a cell. */
    fun show(raw: String): String = when {
        // Blank values show as empty before any formatting, so display never receives a blank
        // string.
        raw.isBlank() -> ""
        // A custom display takes precedence over both money and date formatting.
        display != null -> display(raw)
        // A money value that is not a number is shown as stored rather than dropped.
        money -> raw.toDoubleOrNull()?.let { rupees(it) } ?: raw
        // Reached only when there is no display and money is false.
        type == CellType.Date -> showDate(raw)
        else -> raw
    }
}

/** Shared "No"/"Yes" labels for boolean columns and displays. */
const val NO = "No"
const val YES = "Yes"

/** A readable date — "20 Jul 2026". */
private val NICE_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
/**
 * Locale.ENGLISH keeps month names in English whatever the device locale.
 */
private val SHORT_DATE = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

/**
 * Only the first ten characters are parsed, so an ISO date followed by a time still reads as a
 * date. Unparseable text is returned unchanged.
 */
fun showDate(raw: String): String =
    runCatching { LocalDate.parse(raw.take(10)).format(NICE_DATE) }.getOrElse { raw }

/** A compact date — "20 Jul". */
fun showShortDate(raw: String): String =
    runCatching { LocalDate.parse(raw.take(10)).format(SHORT_DATE) }.getOrElse { raw }

/** A stored number as plain text: 420.0 → "420", 5.5 → "5.5". */
internal fun plain(n: Double?): String =
    if (n == null) "" else if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
