package com.dalvario.kitchen

import android.app.Application
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.OutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no native code behind PdfDocument (a new document reports "document is
 * closed!"): this test-only shadow stands in for it, keeping the text drawn on each page and
 * writing it out a line each, so a test can read what the app put in its PDF.
 */
@Implements(PdfDocument::class)
class PdfText {
    private val lines = mutableListOf<String>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun writeTo(out: OutputStream) { out.write(lines.joinToString("\n").toByteArray()) }

    @Implementation
    fun close() {}
}

/** What [action] offered to the share sheet: the send intent in the chooser, and its PDF's lines. */
fun KitchenUi.sharedPdf(action: () -> Unit): Pair<Intent, List<String>> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).clearNextStartedActivities()
    // FileProvider keeps the folders it shares for the whole process, and each test has a cache folder of its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    action()
    ui.waitUntil("shared", 10_000) { ui.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
    val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val pdf = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    return send to app.contentResolver.openInputStream(pdf)!!.use { it.readBytes().decodeToString().lines() }
}
