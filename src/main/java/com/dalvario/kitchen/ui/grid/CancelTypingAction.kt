/*
 * Wraps cancelTyping as a no-argument callback, binding the resting focus requester and editing
 * flag at construction so callers can invoke it bare.
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// Cancels typing in the current cell.
internal class CancelTypingAction(
    private val restingFocus: FocusRequester,
    private val editing: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        cancelTyping(restingFocus, editing)
    }
}
