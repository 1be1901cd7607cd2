package com.dalvario.kitchen.ui.viewmodel

/** Fetches the backend-built Excel workbook as bytes. */
suspend fun KitchenViewModel.downloadExcelBytes(sheet: String?): ByteArray {
    // A null sheet falls back to the name "workbook.xlsx".
    val fileName = "${sheet ?: "workbook"}.xlsx"
    return api.exportExcel(fileName).bytes()
}
