package com.dalvario.kitchen.ui.grid

/** A mark a row can carry. */
internal enum class Mark {
    /**
     * None is declared first, so it has ordinal 0 and sorts before Beside.
     */
    None,
    Beside,
}
