package com.dalvario.kitchen

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps the last page handed to a WebView for printing, so a test can read the slip or statement. */
@Implements(WebView::class)
class PrintedPage : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        html = data
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    companion object {
        var html: String? = null
    }
}

/** The page handed to the print service by [action]. */
fun KitchenUi.printed(action: () -> Unit): String {
    PrintedPage.html = null
    action()
    ui.waitUntil("printed", 10_000) { PrintedPage.html != null }
    return PrintedPage.html.orEmpty()
}
