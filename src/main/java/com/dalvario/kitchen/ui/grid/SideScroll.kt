package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The side table's horizontal pan, kept within `0…(contentWidth - viewport)`.
 * [animateScrollTo] drives it to a given offset.
 */
internal class SideScroll {
    var contentWidth = 0
    var viewport = 0

    /**
     * Float keeps the sub-pixel drag deltas that the Int value drops.
     */
    private var exactScroll = 0f
    var value by mutableIntStateOf(0)
        private set
    private val max get() = (contentWidth - viewport).coerceAtLeast(0)

    /** Consumes only the part of a drag that stays within `0…max`. */
    val state = ScrollableState { delta ->
        val settled = (exactScroll - delta).coerceIn(0f, max.toFloat())
        // Returning only the consumed part means a drag past either edge is not counted as used.
        val used = exactScroll - settled
        exactScroll = settled
        value = settled.toInt()
        used
    }

    suspend fun animateScrollTo(target: Int) {
        // The delta is negated to match the state's sign. For example, exactScroll 50 and goal 200
        // give a delta of -150, which settles at 200.
        val goal = target.coerceIn(0, max)
        state.animateScrollBy(exactScroll - goal)
    }
}
