/*
 * Sends every text input session started inside the given content through one interceptor, which
 * can rewrite the editor attributes before the keyboard reads them. Each request is wrapped: the
 * inner request builds its connection and fills the attributes, then the wrapper edits the input
 * type and returns that same connection.
 */
package com.dalvario.kitchen.ui

import android.text.InputType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/**
 * Adjusts the keyboard requested by plain text fields inside [content]:
 *
 *  - Only fields of TYPE_CLASS_TEXT with no variation are touched.
 *  - Such fields get TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, lose
 *    TYPE_TEXT_FLAG_AUTO_CORRECT and gain TYPE_TEXT_FLAG_NO_SUGGESTIONS.
 *
 * All other fields keep the input type they asked for.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlainKeyboard(content: @Composable () -> Unit) {
    // Remembered so that recomposition keeps the same interceptor instance.
    val interceptor = remember {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession,
            ): Nothing {
                // The inner request must run first, because it fills the outAttributes that the
                // check below reads.
                val wrapped = PlatformTextInputMethodRequest { outAttributes ->
                    val connection = request.createInputConnection(outAttributes)

                    // CLASS_TEXT with only CAP_SENTENCES set counts as plain, while an email
                    // variation or the number class does not.
                    val plainText = (outAttributes.inputType and InputType.TYPE_MASK_CLASS) ==
                        InputType.TYPE_CLASS_TEXT &&
                        (outAttributes.inputType and InputType.TYPE_MASK_VARIATION) == 0

                    if (plainText) {
                        // The variation bits are zero here, so OR-ing sets the variation exactly,
                        // and other flags such as capitalisation stay.
                        outAttributes.inputType =
                            (outAttributes.inputType and
                                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT.inv()) or
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    }

                    connection
                }
                session.startInputMethod(wrapped)
            }
        }
    }

    InterceptPlatformTextInput(interceptor = interceptor, content = content)
}
