package com.dalvario.kitchen.ui.screens

/**
 * What the Excel controls can ask for. Both actions take the sheet to work with;
 * [busy] tells whether a transfer is in progress.
 */
class ExcelTransfer(
    val busy: Boolean,
    /** Downloads the given sheet. */
    val download: (ExcelSheet) -> Unit,
    /** Uploads the given sheet. */
    val upload: (ExcelSheet) -> Unit,
)
