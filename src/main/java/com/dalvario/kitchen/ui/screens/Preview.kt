package com.dalvario.kitchen.ui.screens

import com.dalvario.kitchen.data.model.ImportResult

/**
 * Keeps the chosen sheet, file name, raw bytes and parsed ImportResult together.
 */
private class Preview(
    val sheet: ExcelSheet,
    val fileName: String,
    val bytes: ByteArray,
    val result: ImportResult,
)
