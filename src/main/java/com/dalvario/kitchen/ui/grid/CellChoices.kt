package com.dalvario.kitchen.ui.grid

// Menu items for the cell.
internal class CellChoices(
    private val col: GridColumn<Any?>,
    private val raw: String,
) : () -> List<Choice> {
    /**
     * The list is rebuilt on each call from the column's options and the cell's raw text.
     */
    override fun invoke(): List<Choice> = choices(optionsOf(col), raw)
}
