/*
 * Turns amounts into rupee text with Indian digit grouping and gives today's date as ISO text.
 */
package com.dalvario.kitchen.ui

import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

private val indianNumbers = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
    minimumFractionDigits = 0
    maximumFractionDigits = 2
}

/**
 * The sign goes before the symbol, so -12.5 gives "-₹12.5".
 */
fun rupees(amount: Double): String =
    if (amount < 0) "-₹" + indianNumbers.format(-amount) else "₹" + indianNumbers.format(amount)

fun today(): String = LocalDate.now().toString()
