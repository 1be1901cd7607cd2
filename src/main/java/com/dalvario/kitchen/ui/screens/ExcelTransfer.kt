/*
 * Runs spreadsheet export and import for one screen. A composable holds the transfer state, two
 * system document launchers and three dialogs, and it returns an ExcelTransfer whose download and
 * upload callbacks start each flow. Download gets workbook bytes from the view model, keeps them
 * in state, then opens a save picker whose callback writes them out. Upload records the target
 * sheet, opens a file picker, reads the file under a size cap and shows a preview; only the
 * preview's confirm button calls applyPreview, and its result feeds a summary dialog. Every
 * exception on either path ends in one shared failure dialog.
 */
package com.dalvario.kitchen.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvario.kitchen.data.model.ImportResult
import com.dalvario.kitchen.ui.grid.excelGreen
import com.dalvario.kitchen.ui.grid.gridLine
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the Excel controls can ask for. Both actions take the sheet to work with;
 * [busy] tells whether a transfer is in progress.
 */
class ExcelTransfer(
    val busy: Boolean,
    /** Downloads the given sheet. */
    val download: (ExcelSheet?) -> Unit,
    /** Uploads the given sheet. */
    val upload: (ExcelSheet) -> Unit,
)

/**
 * Keeps the chosen sheet, file name, raw bytes and parsed ImportResult together.
 */
private class Preview(
    val sheet: ExcelSheet,
    val fileName: String,
    val bytes: ByteArray,
    val result: ImportResult,
)

/**
 * Passed to CreateDocument so the save picker proposes an .xlsx document, and also listed first
 * among the accepted upload types.
 */
private const val XLSX =
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
/**
 * Byte cap for uploads: 5 * 1024 * 1024 = 5,242,880. It is checked against both the size the
 * provider declares and the running count while reading.
 */
private const val MAX_UPLOAD = 5 * 1024 * 1024
/**
 * The open picker shows files matching any one of these MIME types: the xlsx type, several names
 * for CSV, and the older Excel type.
 */
private val UPLOAD_TYPES = arrayOf(
    XLSX,
    "text/csv",
    "text/comma-separated-values",
    "application/csv",
    "application/vnd.ms-excel",
)

/**
 * Wires up the two file launchers, the freeze that holds the screen still
 * while a file moves through it, and the dialogs that tell the story —
 * what is about to be added, and what came of it.
 */
@Composable
fun rememberExcelTransfer(
    vm: KitchenViewModel,
    snackbar: SnackbarHostState,
): ExcelTransfer {
    // Held for the contentResolver calls made later inside launcher callbacks and by fileName.
    val context = LocalContext.current
    // Coroutines launched from launcher callbacks and dialog buttons run in this scope, so they
    // are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // True while an upload is read or a download is prepared; it is passed out in ExcelTransfer so
    // the page greys out its buttons.
    var busy by remember { mutableStateOf(false) }
    // Workbook bytes waiting for the save picker's result. Set by download, consumed and cleared
    // by the save callback.
    var downloaded by remember { mutableStateOf<ByteArray?>(null) }
    // The type whose upload is waiting on a file; the picked file comes back
    // through a launcher, not through the button that opened it.
    var uploadTo by remember { mutableStateOf<ExcelSheet?>(null) }
    // Non-null after a picked file has been read and previewed; while set, the review dialog is
    // shown.
    var preview by remember { mutableStateOf<Preview?>(null) }
    // Non-null after applyPreview returns; while set, the summary dialog is shown.
    var done by remember { mutableStateOf<Preview?>(null) }
    // True while applyPreview runs; it blocks dismissing the review dialog, Cancel, and a second
    // confirm.
    var addingRows by remember { mutableStateOf(false) }
    // Message for the shared error dialog. Each flow stores its exception text here instead of
    // letting it escape.
    var failure by remember { mutableStateOf<String?>(null) }

    // The callback receives the destination Uri, or null when the user backs out of the picker.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(XLSX),
    ) { destination ->
        val bytes = downloaded
        // Cleared before the null check, so pending bytes are dropped even when the user cancels
        // and never reach a later save.
        downloaded = null
        // A cancelled picker or no waiting bytes ends here silently, with no message.
        if (destination == null || bytes == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // contentResolver.openOutputStream is blocking I/O; keep it off the main thread.
                withContext(Dispatchers.IO) {
                    // If openOutputStream returns null, error() throws IllegalStateException,
                    // which is caught below and shown in the failure dialog.
                    context.contentResolver
                        .openOutputStream(destination)
                        ?.use { it.write(bytes) }
                        ?: error("Could not open the chosen file")
                }
                // Reached only after the write finished; showSnackbar suspends this coroutine
                // until the snackbar is gone.
                snackbar.showSnackbar("Workbook saved")
            } catch (error: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                failure = error.message ?: "The file could not be saved."
            }
        }
    }

    // The callback receives the picked document's Uri, or null when the picker is cancelled.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { source ->
        val target = uploadTo
        // Reset before the check so a later pick can never reuse this target; the flow needs both
        // a file and a target.
        uploadTo = null
        if (source == null || target == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Set inside the coroutine, so the page stays disabled for the whole read and preview.
            busy = true
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // The size the provider advertises is checked before reading a
                    // byte; providers may report none, so the running total seen
                    // while reading is the real guard.
                    val declared = context.contentResolver
                        .query(
                            source,
                            arrayOf(OpenableColumns.SIZE),
                            null,
                            null,
                            null,
                        )
                        ?.use { cursor ->
                            val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // A missing SIZE column, an empty cursor, or a size of zero or less
                            // all count as unknown, and the file then goes straight to reading.
                            if (column < 0 || !cursor.moveToFirst()) null
                            else cursor.getLong(column).takeIf { it > 0 }
                        }
                    // For example, a declared 6,000,000 bytes exceeds 5,242,880, so the file is
                    // rejected before its stream is opened.
                    if (declared != null && declared > MAX_UPLOAD) {
                        error("The file is larger than 5 MB. Split it into smaller files.")
                    }
                    val bytes = context.contentResolver
                        .openInputStream(source)
                        ?.use { input ->
                            val buffer = ByteArrayOutputStream()
                            // Reads in 16 KiB blocks; 320 full blocks come to exactly the
                            // 5,242,880-byte cap.
                            val block = ByteArray(16 * 1024)
                            var total = 0
                            // read returns -1 at end of stream, which ends the loop.
                            var read = input.read(block)
                            while (read > 0) {
                                total += read
                                // The check runs before the block is copied, so the buffer never
                                // holds more than the cap. Exactly 5,242,880 bytes pass, and one
                                // byte more throws.
                                if (total > MAX_UPLOAD) {
                                    error(
                                        "The file is larger than 5 MB. Split it into smaller files.",
                                    )
                                }
                                buffer.write(block, 0, read)
                                read = input.read(block)
                            }
                            // use closes the input stream even when error() throws out of the
                            // loop.
                            buffer.toByteArray()
                        }
                        ?: error("Could not open the chosen file")
                    // A zero-byte file is rejected only after reading, whatever size was declared.
                    if (bytes.isEmpty()) error("The file is empty.")
                    bytes
                }
                // Runs after withContext returns, back on the scope's dispatcher, so
                // the dry run gets the complete bytes.
                val name = fileName(context, source) ?: target.label
                // A dry run: the server checks every row and saves nothing.
                val result = vm.uploadExcel(target.slug, name, bytes, dryRun = true).getOrThrow()
                // Uses the provider's display name, or the sheet label when the name query fails
                // or finds nothing.
                preview = Preview(
                    target,
                    name,
                    bytes,
                    result,
                )
            } catch (error: Exception) {
                // Size limits, open failures, empty files and preview exceptions all arrive here.
                failure = error.message ?: "The file could not be added."
            } finally {
                // Clears busy on both success and failure.
                busy = false
            }
        }
    }

    // The review dialog. Nothing is saved until confirm calls applyPreview.
    preview?.let { review ->
        val result = review.result
        // Taps outside the dialog are ignored while rows are being added.
        AlertDialog(
            onDismissRequest = { if (!addingRows) preview = null },
            title = { Text("Upload to ${review.sheet.label}") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        review.fileName,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        buildString {
                            // For example, rowsOk 3, rowsFailed 1, rowsSkipped 0 gives "3 rows
                            // ready, 1 row with problems"; the skipped clause appears only when
                            // its count is above zero.
                            append("${rowsText(result.rowsOk)} ready, ")
                            append("${rowsText(result.rowsFailed)} with problems")
                            if (result.rowsSkipped > 0) {
                                append(", ${rowsText(result.rowsSkipped)} already there")
                            }
                        },
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A file with a header row and no rows below it gets this extra line, and the
                    // confirm button stays disabled because rowsOk is 0.
                    if (result.rowsTotal == 0) {
                        Text("The file has no rows below its header row.")
                    }
                    ProblemList(result)
                    // Shown only when some rows will be added and others left out.
                    if (result.rowsFailed > 0 && result.rowsOk > 0) {
                        Text(
                            "Rows with problems are left out. Correct them in the file " +
                                "and upload it again; rows already added are skipped then.",
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = result.rowsOk > 0 && !addingRows,
                    onClick = {
                        addingRows = true
                        scope.launch {
                            try {
                                // done is set before preview is cleared, so the summary replaces
                                // the review. If applyPreview throws, preview stays set and the
                                // review dialog remains.
                                done = Preview(
                                    review.sheet,
                                    review.fileName,
                                    review.bytes,
                                    vm.uploadExcel(review.sheet.slug, review.fileName, review.bytes, dryRun = false).getOrThrow(),
                                )
                                preview = null
                            } catch (error: Exception) {
                                failure = error.message
                                    ?: "The file could not be added."
                            } finally {
                                // Re-enables the review dialog's buttons whether or not the add
                                // succeeded.
                                addingRows = false
                            }
                        }
                    },
                ) {
                    // While adding, a spinner takes the place of the button label.
                    if (addingRows) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // When some rows fail, the label names the count actually being added, for
                        // example "Add 3 rows".
                        Text(
                            if (result.rowsFailed > 0) {
                                "Add ${rowsText(result.rowsOk)}"
                            } else {
                                "Add to ${review.sheet.label}"
                            },
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !addingRows,
                    onClick = { preview = null },
                ) { Text("Cancel") }
            },
        )
    }

    // The summary dialog; its title counts result.created from the applyPreview result, not the
    // preview's rowsOk.
    done?.let { outcome ->
        val result = outcome.result
        AlertDialog(
            onDismissRequest = { done = null },
            title = { Text("${rowsText(result.created)} added to ${outcome.sheet.label}") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With 2 failed and 0 skipped, this reads "2 rows with problems and 0 rows
                    // already there were left out."
                    if (result.rowsFailed == 0 && result.rowsSkipped == 0) {
                        Text("Every row of the file was added.")
                    } else {
                        Text(
                            "${rowsText(result.rowsFailed)} with problems and " +
                                "${rowsText(result.rowsSkipped)} already there " +
                                "were left out.",
                        )
                    }
                    ProblemList(result)
                }
            },
            confirmButton = { Button(onClick = { done = null }) { Text("OK") } },
        )
    }

    // A single dialog shared by save, pick, apply and download preparation, so all of them show
    // the same title.
    failure?.let { message ->
        AlertDialog(
            onDismissRequest = { failure = null },
            title = { Text("The file could not be added") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { failure = null }) { Text("OK") } },
        )
    }

    // Rebuilt on every recomposition, so busy carries the current flag to the page.
    return ExcelTransfer(
        busy = busy,
        download = { sheet ->
            scope.launch {
                busy = true
                try {
                    // A null sheet means the whole workbook; the name is only the suggested file
                    // name for CreateDocument.
                    val name = if (sheet == null) {
                        downloaded = vm.downloadExcel(null).getOrThrow()
                        "Workbook.xlsx"
                    } else {
                        downloaded = vm.downloadExcel(sheet.slug).getOrThrow()
                        "Workbook - ${sheet.label}.xlsx"
                    }
                    // launch returns at once, so busy clears in finally before the user picks a
                    // destination, while the bytes wait in downloaded.
                    save.launch(name)
                } catch (error: Exception) {
                    failure = error.message ?: "The file could not be prepared."
                } finally {
                    busy = false
                }
            }
        },
        upload = { sheet ->
            uploadTo = sheet
            pick.launch(UPLOAD_TYPES)
        },
    )
}

/** The Excel page: download and upload actions, one row per sheet type. */
@Composable
fun ExcelPage(excel: ExcelTransfer) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "Download makes an Excel file you can open on a computer. Upload adds new " +
                "rows from a file: you see what will be added before anything is saved, " +
                "and rows already there are skipped.",
            Modifier.padding(16.dp),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = Color(0xFF555555),
        )
        HorizontalDivider(color = gridLine)
        // The whole-workbook row has download only; passing onUpload null leaves a spacer where
        // its Upload button would be.
        ExcelRow(
            label = "Whole workbook",
            enabled = !excel.busy,
            onDownload = { excel.download(null) },
            onUpload = null,
        )
        // One row per ExcelSheet entry, in declaration order; every entry offers download.
        ExcelSheet.entries.forEach { sheet ->
            ExcelRow(
                label = sheet.label,
                enabled = !excel.busy,
                onDownload = { excel.download(sheet) },
                onUpload = if (sheet.canUpload) {
                    { excel.upload(sheet) }
                } else {
                    // Sheets that cannot be uploaded get no Upload button.
                    null
                },
            )
        }
    }
}

/**
 * One action row. The label takes the remaining width through weight, and the buttons have fixed
 * widths so the Download and Upload columns line up across rows.
 */
@Composable
private fun ExcelRow(
    label: String,
    enabled: Boolean,
    onDownload: () -> Unit,
    onUpload: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        TextButton(
            onClick = onDownload,
            enabled = enabled,
            modifier = Modifier.width(104.dp),
        ) {
            // The colour is set explicitly, so it has to switch to gray by hand when the button is
            // disabled.
            Text(
                "Download",
                color = if (enabled) excelGreen else Color.Gray,
            )
        }
        if (onUpload != null) {
            TextButton(
                onClick = onUpload,
                enabled = enabled,
                modifier = Modifier.width(88.dp),
            ) {
                Text("Upload", color = if (enabled) excelGreen else Color.Gray)
            }
        } else {
            // Same 88 dp as the Upload button, so rows without it keep Download in the same
            // column.
            Spacer(Modifier.width(88.dp))
        }
    }
    HorizontalDivider(color = gridLine)
}

/**
 * Singular only for exactly one: 1 gives "1 row", while 0 gives "0 rows".
 */
private fun rowsText(count: Int): String =
    if (count == 1) "1 row" else "$count rows"

/**
 * Lists errors first, then skipped rows; each heading appears only when its list is non-empty.
 */
@Composable
private fun ProblemList(result: ImportResult) {
    if (result.errors.isNotEmpty()) {
        Text(
            "Problems",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
        result.errors.forEach { problem ->
            Text(
                "Row ${problem.row}" +
                    (if (problem.column.isNotBlank()) ", ${problem.column}" else "") +
                    ": ${problem.message}",
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    if (result.skipped.isNotEmpty()) {
        Text(
            "Skipped",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
        result.skipped.forEach { row ->
            Text(
                "Row ${row.row}: ${row.reason}",
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Queries only DISPLAY_NAME, so index 0 is that column. An empty cursor gives null, and
 * runCatching turns any exception from the query into null.
 */
private fun fileName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
}.getOrNull()
