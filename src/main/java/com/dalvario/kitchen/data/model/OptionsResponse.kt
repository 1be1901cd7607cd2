/*
 * Wraps the list of options under the JSON key "options".
 */
package com.dalvario.kitchen.data.model

data class OptionsResponse(
    val options: List<Option>
)
