package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// Cancels typing in the current cell.
internal class CancelTypingAction(
    private val restingFocus: FocusRequester,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Only focus and the editing flag are handed over. Neither the edited text nor onEdit is given
     * here.
     */
    override fun invoke() {
        cancelTyping(restingFocus, editingState)
    }
}
