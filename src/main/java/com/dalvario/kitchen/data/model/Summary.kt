/*
 * Wraps a single overview, which defaults to a new default Overview.
 */
package com.dalvario.kitchen.data.model

data class Summary(
    val overview: Overview = Overview()
)
