/*
 * Tests saving and loading workbooks from the Download / Upload Excel screen. The app's file
 * pickers are answered through Robolectric's activity shadow with a file in a temporary folder,
 * and each saved file is opened with Apache POI to check its sheet names and cells. The upload
 * half edits a downloaded Items sheet, adding one new row and one row with a non-numeric price. It
 * then checks the preview's counts and the per-row problem message, and confirms that only the
 * valid new row reaches the server.
 */
package com.dalvario.kitchen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** Job 17: Excel download and upload. */
class ExcelTest : KitchenUi() {
    /**
     * The folder and every file in it are deleted after each test.
     */
    @get:Rule val temp = TemporaryFolder()

    /** Answers the save or open picker the app starts with [file]. */
    private fun answerPicker(file: File) {
        // The resumed activity's shadow records the intents it starts, including the picker
        // request.
        val shadow = shadowOf(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first())
        // Waits up to ten seconds for a picker request to be queued before answering it.
        ui.waitUntil("the picker opens", 10_000) { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult.intent
        // Replies as a document picker would: `RESULT_OK`, with the file's `Uri` as the data.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The [nth] Download button's file, saved as [name] and opened as a workbook. */
    private fun download(nth: Int, name: String): Workbook {
        val file = File(temp.root, name)
        // The nth Download button in screen order is scrolled into view before it is clicked.
        ui.onAllNodesWithText("Download")[nth].performScrollTo().performClick()
        answerPicker(file)
        waitFor("Workbook saved")
        // Waiting for the message to go keeps the next download's `waitFor` from matching the old
        // message.
        ui.waitUntil("the message goes", 10_000) { ui.onAllNodesWithText("Workbook saved").fetchSemanticsNodes().isEmpty() }
        return WorkbookFactory.create(file)
    }

    @Test
    fun downloadTheWorkbookAndASheetThenUploadASheetAfterItsPreview() {
        seed { createProduct(mapOf("name" to "Biryani", "price" to 120, "unit" to "plate")) }
        signIn()
        waitFor("Merchants")
        menu("Download / Upload Excel")
        waitFor("Whole workbook")

        download(0, "all.xlsx").use { wb ->
            assertEquals(
                listOf("Deliveries", "Payments", "Merchants", "Items", "Staff", "Salary history", "Loans",
                    "Special prices", "Dropdown choices"),
                (0 until wb.numberOfSheets).map { wb.getSheetName(it) },
            )
            // Row 0 holds the column titles, so row 1 is the first item.
            assertEquals("Biryani", wb.getSheet("Items").getRow(1).getCell(0).stringCellValue)
        }
        val upload = File(temp.root, "items.xlsx")
        download(4, "items-download.xlsx").use { wb ->
            assertEquals(1, wb.numberOfSheets)
            val sheet = wb.getSheet("Items")
            assertEquals("Name", sheet.getRow(0).getCell(0).stringCellValue)
            // Biryani is already there; Dosa is new; Idli's price is no number.
            listOf(listOf("Dosa", "piece", "60"), listOf("Idli", "piece", "cheap")).forEachIndexed { i, cells ->
                val row = sheet.createRow(2 + i)
                cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) }
            }
            upload.outputStream().use { wb.write(it) }
        }

        // Upload buttons are counted on their own, so the Items upload is index 3 here, against
        // Download index 4 above.
        ui.onAllNodesWithText("Upload")[3].performScrollTo().performClick()
        answerPicker(upload)
        waitFor("Upload to Items")
        // Dosa is ready, Idli has a problem, and Biryani already exists.
        waitFor("1 row ready, 1 row with problems, 1 row already there")
        waitFor("Row 4, Price: Price must be a number.")
        tap("Add 1 row")
        waitFor("1 row added to Items")
        // Idli's bad price keeps it out, so only Dosa joins Biryani.
        assertEquals(listOf("Biryani", "Dosa"), seed { getProducts().products.map { it.name } })
    }
}
