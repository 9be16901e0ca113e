/*
 * Drives the loading indicator from page start and finish events, and routes every navigation
 * through the onNavigate decision. When a main-frame load fails, the page is replaced with a
 * generated error page. It shares the progress callbacks with WebsiteChromeClient: this class sets
 * 0 and 1 at the ends, and the chrome client fills in the values between.
 */
package com.example.shop

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WebsiteViewClient(
    private val loadingProgress: (Float) -> Unit,
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onNavigate: (WebView, Uri) -> Boolean,
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loadingProgress(0f)
        onLoadingChanged(true)
    }

    override fun onPageFinished(view: WebView, url: String) {
        loadingProgress(1f)
        onLoadingChanged(false)
    }

    /**
     * Returning onNavigate's answer means true blocks the WebView load and false lets it proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        onNavigate(view, request.url)

    /**
     * The older string overload parses the URL so both overloads reach the same navigation rule.
     */
    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        onNavigate(view, Uri.parse(url))

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failed subresources such as images or scripts are ignored, so only a failed top-level
        // page is replaced.
        if (!request.isForMainFrame) return
        onLoadingChanged(false)
        // Escape the error text before embedding it in the HTML page.
        val safeDetail = error.description?.toString().orEmpty()
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        // The error page gets TARGET_URL as its base URL. The detail has < and > escaped and the
        // failed URL is HTML-encoded, so both are escaped as errorPageHtml requires.
        view.loadDataWithBaseURL(
            TARGET_URL,
            errorPageHtml(
                view.context,
                safeDetail,
                TextUtils.htmlEncode(request.url.toString()),
            ),
            "text/html",
            "UTF-8",
            null,
        )
    }
}
