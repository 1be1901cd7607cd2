/*
 * Summarises the import of one sheet: row counts read from snake_case JSON keys, a created count,
 * and lists of per-row errors and skipped rows.
 */
package com.dalvario.kitchen.data.model

import com.google.gson.annotations.SerializedName

data class ImportResult(
    val sheet: String = "",
    @SerializedName("rows_total") val rowsTotal: Int = 0,
    @SerializedName("rows_ok") val rowsOk: Int = 0,
    @SerializedName("rows_failed") val rowsFailed: Int = 0,
    @SerializedName("rows_skipped") val rowsSkipped: Int = 0,
    val created: Int = 0,
    val errors: List<ImportError> = emptyList(),
    val skipped: List<ImportSkipped> = emptyList(),
)
