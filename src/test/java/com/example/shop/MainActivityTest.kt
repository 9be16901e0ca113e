/*
 * Drives MainActivity under Robolectric by calling its WebViewClient, WebChromeClient and
 * DownloadListener directly with hand-built requests, errors and chooser parameters, then checking
 * what the shadows recorded: loaded URLs and markup, started intents, toasts, download requests
 * and files in the cache folder. JUnit makes a new instance for each test method, and the activity
 * is built and set up when that instance is constructed, so each test begins with a freshly loaded
 * login page. File chooser answers reach the chosen and answered fields through the callback that
 * openChooser hands over. The loading bar is read from the Compose semantics tree after flushing
 * state changes and idling the main looper.
 */
package com.example.shop

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These getters read again on every use, so after controller.recreate() they reach the new
     * activity and its new WebView.
     */
    private val activity get() = controller.get()
    /**
     * Takes the first WebView found depth-first under the decor view; the !! fails the test at
     * once if the layout has none.
     */
    private val webView get() = activity.window.decorView.webView()!!
    private val shadow get() = shadowOf(webView)

    /** FileProvider keeps its roots across tests, while each test has a data folder of its own. */
    @Before
    fun forgetFileProviderRoots() {
        // The field is static, hence get(null). A missing field makes getDeclaredField throw
        // NoSuchFieldException, which fails every test here before it starts.
        val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (roots.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the frame that Compose may still wait for: a later test's activity would wait for it too. */
    @After
    fun finishPendingFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun startAsksForNotificationsAndLoadsTheLoginPage() {
        // The permission request is made during setup, and comparing whole arrays also proves that
        // no other permission was asked for in that request.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
        val url = shadow.lastLoadedUrl
        // The URL goes in as the failure message so that a mismatch shows what was loaded;
        // webview_version must be one or more digits.
        assertTrue(url, url.matches(Regex("""https://www\.storefront\.example/login\?webview_version=\d+""")))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun loadingBarShowsProgressOnlyWhileLoading() {
        // The bar only appears after onPageStarted; progress 45 becomes the fraction 0.45, and
        // comparing whole lists also proves there is exactly one bar.
        shadow.webViewClient.onPageStarted(webView, LOGIN, null)
        shadow.webChromeClient.onProgressChanged(webView, 45)
        assertEquals(listOf(0.45f), progressBars())
        shadow.webChromeClient.onProgressChanged(webView, 100)
        // Reaching 100 still shows a full bar: only onPageFinished removes it.
        assertEquals(listOf(1f), progressBars())
        shadow.webViewClient.onPageFinished(webView, LOGIN)
        assertEquals(emptyList<Float>(), progressBars())
    }

    @Test
    fun failedPageShowsTheErrorPageAndAFailedImageChangesNothing() {
        // An error for a subresource (mainFrame = false) must not replace the page, so nothing may
        // have been loaded through loadDataWithBaseURL yet.
        shadow.webViewClient.onReceivedError(webView, request("https://cdn.example/a.png", mainFrame = false), error("x"))
        assertNull(shadow.lastLoadDataWithBaseURL)
        // The query's & and the markup in the error description check escaping: the URL reappears
        // in the button's value as &amp;, and the description reappears as entities instead of a
        // bold tag.
        shadow.webViewClient.onReceivedError(webView, request("$CART?id=1&n=2"), error("<b>offline</b>"))
        val page = shadow.lastLoadDataWithBaseURL
        // The error markup gets the login URL as its base, not the URL that failed.
        assertEquals(LOGIN, page.baseUrl)
        assertTrue(page.data, page.data.contains("<h2>${activity.getString(R.string.network_error_title)}</h2>"))
        // Retry requests the failed page again instead of reloading this markup.
        assertTrue(page.data.contains("location.href=this.value\" value=\"$CART?id=1&amp;n=2\">${activity.getString(R.string.retry)}</button>"))
        assertTrue(page.data.contains("<p>&lt;b&gt;offline&lt;/b&gt;</p>"))
    }

    @Test
    fun linksGoToHttpsTheWebViewOrTheSystem() {
        val client = shadow.webViewClient
        // A plain http link to storefront.example is handled by the client (true) and loaded again
        // as https.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://storefront.example/x")))
        assertEquals("https://storefront.example/x", shadow.lastLoadedUrl)
        // Other hosts return false, so the WebView loads them itself; plain http to them is
        // neither upgraded nor handed off.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://other.example")))
        // Schemes other than http and https are handed to the system as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:shop@storefront.example")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("mailto:shop@storefront.example", external.dataString)
        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so unknown:thing cannot start and the activity shows a toast instead; mailto
        // above was sent before this check was on.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown:thing")))
        assertEquals(activity.getString(R.string.external_link_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksTheHistoryThenClosesTheActivity() {
        // With history to go back to, back calls goBack and the activity stays; without it, the
        // activity finishes.
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensTheChooserWithTheCameraAndAPickGoesToThePage() {
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // camera intent resolves and is offered.
        addCamera()
        val chooser = openChooser()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("*/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo is written to a URI from the app's own FileProvider authority.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.example.shop.fileprovider", photo.authority)

        val pick = readableFile("pick.txt")
        // A readable pick goes to the page unchanged, and the unused camera photo file is not
        // kept.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pick))
        assertArrayEquals(arrayOf(pick), chosen)
        assertTrue(cacheFiles("webview-photo-").isEmpty())
    }

    @Test
    fun severalPicksAndACameraPhotoGoToThePageAndTheNextChooserDeletesThePhoto() {
        val picks = listOf(readableFile("a.txt"), readableFile("b.txt"))
        val data = Intent().apply {
            // The first pick comes from newRawUri and the second from addItem; the answer must
            // keep this order.
            clipData = ClipData.newRawUri("", picks[0]).apply { addItem(ClipData.Item(picks[1])) }
        }
        shadowOf(activity).receiveResult(openChooser(multiple = true), Activity.RESULT_OK, data)
        assertEquals(picks, chosen?.toList())

        addCamera()
        // A result with no data while the camera was offered answers with the photo, whose file in
        // the cache folder has the same name as the answered URI's last segment.
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_OK, null)
        val photo = cacheFiles("webview-photo-").single()
        assertEquals(photo.name, chosen!!.single().lastPathSegment)
        // Opening the next chooser deletes the photo from the previous one.
        openChooser()
        assertFalse(photo.exists())
    }

    @Test
    fun unreadablePickIsCopiedToTheCacheAndCancelAnswersNull() {
        val pick = Uri.parse("content://picker.example/document/7")
        var opened = 0
        shadowOf(activity.contentResolver).registerInputStreamSupplier(pick) {
            // The first open throws, so the pick counts as unreadable to the page. The second
            // open, made while copying, returns "data", which is what the cached copy must hold.
            if (opened++ == 0) throw SecurityException("no access") else ByteArrayInputStream("data".toByteArray())
        }
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_OK, Intent().setData(pick))
        val copy = chosen!!.single()
        assertEquals("com.example.shop.fileprovider", copy.authority)
        assertEquals("data", File(activity.cacheDir, copy.lastPathSegment!!).readText())

        // Cancelling calls the callback with null and removes the webview-upload- copies made for
        // earlier picks.
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_CANCELED, null)
        // answered tells a callback made with null apart from one never made.
        assertTrue(answered && chosen == null)
        assertTrue(cacheFiles("webview-upload-").isEmpty())
    }

    @Test
    fun downloadIsQueuedWithItsNameCookieAndUserAgent() {
        val url = "https://www.storefront.example/invoice"
        // The cookie stored for the download URL must travel with the download request.
        CookieManager.getInstance().setCookie(url, "session=42")
        // The file name has a folder part; only its last segment, invoice.pdf, may be used.
        val disposition = "attachment; filename=\"docs/invoice.pdf\""
        // Arguments in order: URL, user agent, content disposition, MIME type and content length.
        shadow.downloadListener.onDownloadStart(url, "ShopAgent", disposition, "application/pdf", 9)
        val request = shadowOf(lastDownload())
        assertEquals("invoice.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains("/Download/"))
        // The headers are recorded as pairs; associate keeps the last value of a repeated name.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("session=42", headers["Cookie"])
        assertEquals("ShopAgent", headers["User-Agent"])
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadWithoutAUsableNameIsNamedFromItsTypeAndAFailedOneSaysSo() {
        // The name ".." is not usable, so the file is called merchant-download- plus digits, with
        // the extension taken from application/pdf.
        shadow.downloadListener.onDownloadStart("https://www.storefront.example/f", "UA", "attachment; filename=\"..\"", "application/pdf", 9)
        val name = shadowOf(lastDownload()).destination.lastPathSegment!!
        assertTrue(name, name.matches(Regex("""merchant-download-\d+\.pdf""")))
        // An ftp URL is not queued; the user gets the download_failed toast instead.
        shadow.downloadListener.onDownloadStart("ftp://files.example/f", "UA", "", "application/pdf", 9)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreatedActivityRestoresTheHistoryInsteadOfLoadingTheStartPage() {
        // Puts the account page into the shadow's history, so recreating must restore and reload
        // it instead of the login page.
        shadow.pushEntryToHistory("https://www.storefront.example/account")
        controller.recreate()
        assertEquals("https://www.storefront.example/account", webView.url)
        assertEquals("https://www.storefront.example/account", shadow.lastLoadedUrl)
    }

    @Test
    fun lifecycleReachesTheWebViewAndDestroyAnswersAWaitingChooser() {
        // Captured before destroy, because the shadow getter searches the view tree again on each
        // use.
        val view = shadow
        controller.pause()
        assertTrue(view.wasOnPauseCalled())
        controller.resume()
        assertTrue(view.wasOnResumeCalled())
        addCamera()
        openChooser()
        // Destroying the activity answers the chooser that is still open with null and deletes the
        // camera photo made for it.
        controller.stop().destroy()
        assertTrue(view.wasDestroyCalled())
        assertTrue(answered && chosen == null)
        assertTrue(cacheFiles("webview-photo-").isEmpty())
    }

    /**
     * Written only by the callback that openChooser passes to onShowFileChooser.
     */
    private var chosen: Array<Uri>? = null
    private var answered = false

    /**
     * Returns the intent that the activity started for a result, which receiveResult needs in
     * order to deliver the answer to the matching request.
     */
    private fun openChooser(multiple: Boolean = false): Intent {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf("")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // Any call throws and fails the test, so these tests pass only while the activity
            // builds its chooser intent itself.
            override fun createIntent(): Intent = throw UnsupportedOperationException()
        }
        // onShowFileChooser must return true to take the callback.
        assertTrue(shadow.webChromeClient.onShowFileChooser(webView, { chosen = it; answered = true }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun addCamera() = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } },
    )

    private fun readableFile(name: String): Uri = Uri.fromFile(File(activity.filesDir, name).apply { writeText(name) })

    /**
     * listFiles()!! fails the test if the cache folder cannot be listed.
     */
    private fun cacheFiles(prefix: String) = activity.cacheDir.listFiles()!!.filter { it.name.startsWith(prefix) }

    private fun lastDownload(): DownloadManager.Request {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Looks up the request at requestCount - 1, the one queued last.
        return downloads.getRequest(downloads.requestCount - 1L)
    }

    private fun progressBars(): List<Float> {
        // Pushes pending snapshot writes so that recomposition is scheduled; idling the main
        // looper then runs the frame before the tree is read.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The first child of android.R.id.content is taken as the ComposeView, and its first child
        // as the Compose root.
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (content.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current }
    }

    /**
     * Only the URL and the main-frame flag vary between tests; every request is a GET made with a
     * gesture and has no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(description: String) = object : WebResourceError() {
        // ERROR_HOST_LOOKUP is fixed; the description is the text that the error page shows.
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = description
    }

    private companion object {
        const val LOGIN = "https://www.storefront.example/login"
        const val CART = "https://www.storefront.example/cart"
    }
}
