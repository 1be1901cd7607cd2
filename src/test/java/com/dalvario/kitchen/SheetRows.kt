/*
 * Reads and works the one grid that has a scroll-to-node action by the order of its child nodes.
 * Each row is perRow consecutive children, and the row number comes first. rows() turns the
 * children into text, while cell, click and type pick a child by index and act through semantics
 * actions, so no touch position is needed.
 */
package com.dalvario.kitchen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement

/** The grid on screen read by position: [perRow] nodes a row, the row number first. */
class SheetRows(private val app: KitchenUi, private val perRow: Int) {
    private val ui get() = app.ui

    /**
     * The node's text pieces are joined after the ▾ and * markers are dropped, then grouped per
     * row with the number cut off; with perRow 7, children 0 to 6 become row 0 as six strings.
     */
    fun rows(): List<List<String>> = ui.onNode(hasScrollToNodeAction()).fetchSemanticsNode().children
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it != "▾" && it != "*" }.joinToString("") }
        .chunked(perRow).map { it.drop(1) }

    /** A cell (col -1: the row number), tapped through its click action wherever the sheet has panned. */
    fun cell(row: Int, col: Int): SemanticsNodeInteraction {
        // The index is row * perRow + 1 + col. With perRow 7, row 2 col 0 is child 15, and col -1
        // is child 14, the row number; the id is kept so the matcher below finds that exact node.
        val id = ui.onNode(hasScrollToNodeAction()).fetchSemanticsNode().children[row * perRow + 1 + col].id
        return ui.onNode(SemanticsMatcher("cell $row,$col") { it.id == id })
    }

    fun click(row: Int, col: Int) {
        cell(row, col).performSemanticsAction(SemanticsActions.OnClick)
        ui.waitForIdle()
    }

    fun type(row: Int, col: Int, text: String) {
        click(row, col)
        // If the first click left no node with a set-text action, the cell is clicked once more
        // before its text is replaced and confirmed with ✓.
        if (ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) click(row, col)
        ui.onNode(hasSetTextAction()).performTextReplacement(text)
        app.tap("✓")
        app.settle()
    }
}
