package com.dalvario.kitchen.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Keeps the edited text in step with what is typed.
internal class EditTextChange(
    private val editTextState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {

    /**
     * The whole TextFieldValue is stored, so the cursor and selection are kept along with the
     * text.
     */
    override fun invoke(text: TextFieldValue) {
        setEditText(editTextState, text)
    }
}
