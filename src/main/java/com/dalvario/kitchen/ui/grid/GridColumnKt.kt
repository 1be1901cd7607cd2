@file:JvmName("GridColumnKt")

package com.dalvario.kitchen.ui.grid

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared "No"/"Yes" labels for boolean columns and displays. */
const val NO = "No"
const val YES = "Yes"

/** A readable date — "20 Jul 2026". */
private val NICE_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
/**
 * Locale.ENGLISH keeps month names in English whatever the device locale.
 */
private val SHORT_DATE = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

/**
 * Only the first ten characters are parsed, so an ISO date followed by a time still reads as a
 * date. Unparseable text is returned unchanged.
 */
fun showDate(raw: String): String =
    runCatching { LocalDate.parse(raw.take(10)).format(NICE_DATE) }.getOrElse { raw }

/** A compact date — "20 Jul". */
fun showShortDate(raw: String): String =
    runCatching { LocalDate.parse(raw.take(10)).format(SHORT_DATE) }.getOrElse { raw }

/** A stored number as plain text: 420.0 → "420", 5.5 → "5.5". */
internal fun plain(n: Double?): String =
    if (n == null) "" else if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
