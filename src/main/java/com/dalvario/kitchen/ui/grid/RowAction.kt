package com.dalvario.kitchen.ui.grid

/**
 * An action offered for a table row. [run] does the work and returns a message, or null;
 * [confirm], when set, is the confirmation text for the action.
 */
class RowAction(
    val label: String,
    val danger: Boolean = false,
    val confirm: String? = null,
    val run: suspend () -> String?,
)
