package com.dalvario.kitchen.ui.screens

/**
 * One row of the Today sheet. `cells` is a simple string list. The other fields
 * mark the few cells that need more than plain text: `numbers` (numeric cells),
 * `red` (cells shown in red), `boldCols` (extra bold cells), `boldAll` (bold
 * every cell), `note` (a note row), and `links` (tappable cells).
 */
internal class TodayRow(
    val id: String,
    val cells: List<String> = emptyList(),
    val boldFirst: Boolean = false,
    val boldAll: Boolean = false,
    val boldCols: Set<Int> = emptySet(),
    val numbers: Set<Int> = emptySet(),
    val note: Boolean = false,
    val red: Set<Int> = emptySet(),
    val links: Map<Int, () -> Unit> = emptyMap(),
)
