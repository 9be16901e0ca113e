/*
 * Passes WebView load progress and file-chooser requests on to callbacks supplied by
 * WebsiteScreen, which update the shared loading state and open the activity's picker.
 */
package com.example.shop

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class WebsiteChromeClient(
    private val loadingProgress: (Float) -> Unit,
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Progress arrives as 0 to 100 and is clamped and scaled, so 45 becomes 0.45f.
        loadingProgress(newProgress.coerceIn(0, 100) / 100f)
        // This only turns loading on; WebsiteViewClient.onPageFinished turns it off.
        if (newProgress < 100) onLoadingChanged(true)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // Without a callback or parameters there is nothing to answer, so the request is reported
        // as not handled.
        if (filePathCallback == null || fileChooserParams == null) return false
        return onShowFileChooser(filePathCallback, fileChooserParams)
    }
}
