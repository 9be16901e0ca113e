package com.example.shop

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

private const val TARGET_URL = "https://www.storefront.example/login"

// Appends a timestamp so the page is not served from cache.
private fun targetUrlWithCacheBust(): String =
    "$TARGET_URL?webview_version=${System.currentTimeMillis()}"

private const val STATE_WEBVIEW = "state_webview"
/**
 * Set lookup matches whole strings exactly, so the bare host and the www host are both listed.
 */
internal val MERCHANT_HOSTS = setOf(
    "www.storefront.example",
    "storefront.example",
)

/**
 * Shows a full-screen WebView with a thin progress bar on top while a page loads. A non-null
 * savedState restores the previous history instead of loading the start page.
 */
@Composable
internal fun WebsiteScreen(
    onWebViewReady: (WebView) -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onNavigate: (WebView, Uri) -> Boolean,
    onDownloadStart: (String, String, String, String) -> Unit,
    savedState: Bundle?,
) {
    var isLoading by remember { mutableStateOf(false) }
    var loadingProgress by remember { mutableFloatStateOf(0f) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs only when the view is first created. The callbacks captured here come
        // from that first composition, so later changes to them are not picked up.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView.setWebContentsDebuggingEnabled(false)
                WebView(context).apply {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    settings.javaScriptEnabled = true
                    // window.open requests are allowed, but with multiple windows off below they
                    // load into this same WebView.
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadsImagesAutomatically = true
                    settings.allowFileAccess = true
                    settings.allowContentAccess = true
                    // An https page here will not load http subresources.
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.useWideViewPort = true
                    // False keeps pages at their own scale instead of zooming out to fit the
                    // screen width.
                    settings.loadWithOverviewMode = false
                    settings.setSupportMultipleWindows(false)
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are enabled for this WebView instance only.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                    webViewClient = WebsiteViewClient(
                        loadingProgress = { loadingProgress = it },
                        onLoadingChanged = { isLoading = it },
                        onNavigate = onNavigate,
                    )
                    // The content length argument is dropped. The other four values are forwarded
                    // in the order the listener gives them.
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        onDownloadStart(url!!, userAgent, contentDisposition, mimeType)
                    }
                    webChromeClient = WebsiteChromeClient(
                        loadingProgress = { loadingProgress = it },
                        onLoadingChanged = { isLoading = it },
                        onShowFileChooser = onShowFileChooser,
                    )
                    // The caller gets the WebView before any restore or load starts.
                    onWebViewReady(this)
                    // Restoring skips the fresh load, so no new cache-busting URL is requested.
                    if (savedState != null) {
                        restoreState(savedState)
                    } else {
                        loadUrl(targetUrlWithCacheBust())
                    }
                }
            },
        )

        // loadingProgress runs from 0 to 1, and the bar is hidden whenever isLoading is false.
        if (isLoading) {
            LinearProgressIndicator(
                progress = { loadingProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * detail is inserted into the markup as-is. Callers must escape it first, as WebsiteViewClient
 * does.
 */
internal fun errorPageHtml(context: Context, detail: String): String =
    """
        <!doctype html>
        <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <style>body{font-family:system-ui;padding:32px;color:#102018}button{padding:12px 18px;border:0;border-radius:8px;background:#07110c;color:#fff}</style>
        </head><body>
        <h2>${context.getString(R.string.network_error_title)}</h2>
        <p>$detail</p>
        <button onclick="location.reload()">${context.getString(R.string.retry)}</button>
        </body></html>
    """.trimIndent()
