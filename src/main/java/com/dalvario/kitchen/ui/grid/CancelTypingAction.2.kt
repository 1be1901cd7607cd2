package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

    /**
     * Binds the focus target and editing flag so cancelling runs as a plain callback.
     */
    private class CancelTypingAction(
        private val restingFocus: FocusRequester,
        private val editing: androidx.compose.runtime.MutableState<Boolean>
    ) : () -> Unit {
        override fun invoke() {
            cancelTyping(restingFocus, editing)
        }
    }
