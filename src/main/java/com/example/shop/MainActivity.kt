/*
 * Hosts the storefront site in one WebView inside Compose and connects it to Android features: the
 * back button, file uploads from pickers or the camera, links to other apps, and downloads.
 * WebsiteScreen builds the WebView and hands it to MainActivity through onWebViewReady. The two
 * client classes then call back into the activity's showFileChooser, handleNavigation and
 * downloadFile. Upload state lives in the activity as one pending callback plus temporary camera
 * and copy files, which are deleted when the next chooser opens or the activity is destroyed.
 * WebView history is saved in onSaveInstanceState and restored on recreation instead of being
 * reloaded.
 */
package com.example.shop

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.example.shop.ui.theme.ShopTheme
import java.io.File
import java.util.Locale

/**
 * The start page, and also the base URL given to the error page that WebsiteViewClient loads.
 */
internal const val TARGET_URL = "https://www.storefront.example/login"

// Appends a timestamp so the page is not served from cache.
private fun targetUrlWithCacheBust(): String =
    "$TARGET_URL?webview_version=${System.currentTimeMillis()}"

/**
 * Bundle key under which onSaveInstanceState stores the WebView state and onCreate reads it back.
 */
private const val STATE_WEBVIEW = "state_webview"
/**
 * Matched exactly against the lowercased host in handleNavigation, so a subdomain such as
 * shop.storefront.example is not included.
 */
internal val MERCHANT_HOSTS = setOf(
    "www.storefront.example",
    "storefront.example",
)

/**
 * Builds the WebView once in the AndroidView factory and wires both client classes to the same two
 * state values. The activity's callbacks are passed through unchanged to decide uploads,
 * navigation and downloads.
 */
@Composable
internal fun WebsiteScreen(
    onWebViewReady: (WebView) -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onNavigate: (WebView, Uri) -> Boolean,
    onDownloadStart: (String, String, String, String) -> Unit,
    savedState: Bundle?,
) {
    // Written by both WebsiteViewClient and WebsiteChromeClient, and read by the progress bar
    // below.
    var isLoading by remember { mutableStateOf(false) }
    var loadingProgress by remember { mutableFloatStateOf(0f) }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView.setWebContentsDebuggingEnabled(false)
                WebView(context).apply {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    settings.javaScriptEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadsImagesAutomatically = true
                    settings.allowFileAccess = true
                    settings.allowContentAccess = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = false
                    settings.setSupportMultipleWindows(false)
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookie acceptance is set per WebView, so it must be passed this
                    // instance.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                    webViewClient = WebsiteViewClient(
                        loadingProgress = { loadingProgress = it },
                        onLoadingChanged = { isLoading = it },
                        onNavigate = onNavigate,
                    )
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        onDownloadStart(url!!, userAgent, contentDisposition, mimeType)
                    }
                    webChromeClient = WebsiteChromeClient(
                        loadingProgress = { loadingProgress = it },
                        onLoadingChanged = { isLoading = it },
                        onShowFileChooser = onShowFileChooser,
                    )
                    // Handed to the activity before any load starts, so back handling and state
                    // saving already see the view.
                    onWebViewReady(this)
                    // A restored bundle brings back the history and current page, so the start URL
                    // is loaded only on a fresh start.
                    if (savedState != null) {
                        restoreState(savedState)
                    } else {
                        loadUrl(targetUrlWithCacheBust())
                    }
                }
            },
        )

        // Shown only while a main page is loading; the bar fills from 0f to 1f as progress
        // arrives.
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
 * detail and failedUrl are inserted into the markup as-is. Callers must escape them first, as
 * WebsiteViewClient does. Retry requests failedUrl again.
 */
internal fun errorPageHtml(context: Context, detail: String, failedUrl: String): String =
    """
        <!doctype html>
        <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <style>body{font-family:system-ui;padding:32px;color:#102018}button{padding:12px 18px;border:0;border-radius:8px;background:#07110c;color:#fff}</style>
        </head><body>
        <h2>${context.getString(R.string.network_error_title)}</h2>
        <p>$detail</p>
        <button onclick="location.href=this.value" value="$failedUrl">${context.getString(R.string.retry)}</button>
        </body></html>
    """.trimIndent()

class MainActivity : ComponentActivity() {
    // Null until onWebViewReady runs and again after onDestroy, so every use goes through a null
    // check.
    private var webView: WebView? = null
    // Holds at most one outstanding WebView upload callback, which must be answered once, with
    // URIs or with null.
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    // FileProvider URI of the temporary photo file for the current chooser. Its presence is also
    // how a camera result is recognized.
    private var cameraOutputUri: Uri? = null
    // Copies made by cacheSelectedUri. They are kept until the next chooser opens or the activity
    // is destroyed, so the page can still read them after selection.
    private val uploadTempFiles = mutableListOf<File>()

    // Registered as a field initializer because result launchers must be registered before the
    // activity reaches STARTED.
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asked only on API 33 and above, where posting notifications needs a runtime permission.
        requestNotificationPermission()
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val view = webView
                    // Back steps through the WebView's history first and closes the activity only
                    // when no page is left to go back to.
                    if (view?.canGoBack() == true) {
                        view.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        setContent {
            ShopTheme {
                WebsiteScreen(
                    onWebViewReady = { webView = it },
                    onShowFileChooser = ::showFileChooser,
                    onNavigate = ::handleNavigation,
                    onDownloadStart = ::downloadFile,
                    savedState = savedInstanceState?.getBundle(STATE_WEBVIEW)
                )
            }
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // An older unanswered request is completed with null so it is not left pending. Its camera
        // file and upload copies are discarded before the new request starts.
        pendingFileCallback?.onReceiveValue(null)
        deleteCameraTempFile()
        deleteUploadTempFiles()
        pendingFileCallback = callback

        return try {
            // Fall back to a plain document picker when the WebView cannot build its own intent
            val baseIntent = runCatching { params.createIntent() }
                .getOrElse {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        type = params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
                    }
                }

            // Mutates whichever base intent was chosen. Multiple selection is requested only for
            // MODE_OPEN_MULTIPLE.
            val chooserIntent = baseIntent.apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            val contentChooser = Intent.createChooser(chooserIntent, getString(R.string.select_file))
                .apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // The camera is offered as an extra entry in the chooser. createCameraIntent also sets
            // cameraOutputUri, which is why the old camera file was cleared first.
            createCameraIntent()?.let { cameraIntent ->
                contentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
            }

            fileChooserLauncher.launch(contentChooser)
            true
        } catch (e: Exception) {
            deleteCameraTempFile()
            pendingFileCallback?.onReceiveValue(null)
            pendingFileCallback = null
            false
        }
    }

    private fun createCameraIntent(): Intent? {
        // With no camera app installed, no temporary file is created and the chooser offers only
        // documents.
        if (packageManager.queryIntentActivities(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0).isEmpty()) return null

        val photoFile = File.createTempFile("webview-photo-", ".jpg", cacheDir)
        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws.
        val outputUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
        cameraOutputUri = outputUri

        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Setting clipData lets the read and write grant flags reach the output URI for the
            // camera app.
            clipData = ClipData.newRawUri("camera-output", outputUri)
        }
    }

    private fun handleFileChooserResult(result: ActivityResult) {
        // If there is no pending callback, for example after onDestroy answered it, only the photo
        // file is cleaned up.
        val callback = pendingFileCallback ?: run {
            deleteCameraTempFile()
            return
        }
        // A successful result without any returned data means the camera wrote the photo
        val usingCameraResult = result.resultCode == Activity.RESULT_OK &&
            cameraOutputUri != null &&
            result.data?.data == null &&
            result.data?.clipData == null
        // Any result other than RESULT_OK, including a cancelled picker, answers the page with
        // null.
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            if (usingCameraResult) {
                cameraOutputUri?.also(::grantWebViewReadPermission)?.let { arrayOf(it) }
            } else {
                extractSelectedUris(result.data)
            }
        } else {
            null
        }
        callback.onReceiveValue(uris)
        pendingFileCallback = null
        // A photo that was used is kept until the next chooser or onDestroy, so the page can still
        // read it.
        if (!usingCameraResult) {
            deleteCameraTempFile()
        }
    }

    // Collects clipData items first and falls back to data only when clipData gave nothing.
    // Duplicates are removed. Each URI is probed by opening it: readable ones are kept with
    // persisted and granted permissions, and unreadable ones are replaced by a cached copy or
    // dropped. Returns null rather than an empty array when nothing survives.
    private fun extractSelectedUris(data: Intent?): Array<Uri>? {
        if (data == null) return null
        val uris = mutableListOf<Uri>()
        data.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index).uri?.let(uris::add)
            }
        }
        if (uris.isEmpty()) data.data?.let(uris::add)
        return uris
            .distinct()
            .mapNotNull { uri ->
                runCatching {
                    // A null stream counts as a failure too, so that URI goes through the copy
                    // path.
                    contentResolver.openInputStream(uri)?.use { } ?: error("Unable to open selected file")
                }.fold(
                    onSuccess = {
                        persistUriPermission(data, uri)
                        grantWebViewReadPermission(uri)
                        uri
                    },
                    onFailure = { cacheSelectedUri(uri) }
                )
            }
            .takeIf { it.isNotEmpty() }
            ?.toTypedArray()
    }

    private fun persistUriPermission(data: Intent, uri: Uri) {
        // Keeps only the read and write grant bits the picker returned. For example, READ alone
        // gives READ, and no bits at all falls back to READ.
        val permissionFlags = data.flags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val takeFlags = if (permissionFlags == 0) Intent.FLAG_GRANT_READ_URI_PERMISSION else permissionFlags
        // Failures are ignored, since not every selected URI can be persisted.
        runCatching { contentResolver.takePersistableUriPermission(uri, takeFlags) }
    }

    private fun grantWebViewReadPermission(uri: Uri) {
        runCatching {
            // Grants read access to this app's own package; any exception is swallowed.
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // Copies an unreadable selection into the cache so it can be served through the FileProvider
    private fun cacheSelectedUri(sourceUri: Uri): Uri? = runCatching {
        // An unknown type becomes an empty string, which selects ".bin" below.
        val mimeType = contentResolver.getType(sourceUri).orEmpty()
        val displayName = contentResolver.query(
            sourceUri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

        // Example: "../My Photo (1).jpg" becomes "My Photo (1).jpg" after the slash cut, then
        // "My_Photo__1_.jpg". The result is capped at 80 characters, and a blank result becomes
        // null.
        val safeName = displayName
            ?.substringAfterLast('/')
            ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.take(80)
            ?.takeIf { it.isNotBlank() }
        // The extension is used only when there is no usable name, because a present name becomes
        // the whole suffix.
        val extension = when (mimeType.lowercase(Locale.US)) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/gif" -> ".gif"
            "image/webp" -> ".webp"
            else -> ".bin"
        }
        // Produces names like webview-upload-<random digits>-My_Photo__1_.jpg in the app cache
        // directory.
        val tempFile = File.createTempFile(
            "webview-upload-",
            safeName?.let { "-$it" } ?: extension,
            cacheDir
        )
        // Any failure from here up returns null for this URI, so mapNotNull drops it from the
        // selection.
        requireNotNull(contentResolver.openInputStream(sourceUri)) { "Unable to open selected file" }.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        }

        // Tracked so deleteUploadTempFiles can remove it later.
        uploadTempFiles += tempFile
        // Served through the same FileProvider authority as camera photos.
        FileProvider.getUriForFile(this, "$packageName.fileprovider", tempFile).also(::grantWebViewReadPermission)
    }.getOrNull()

    private fun deleteUploadTempFiles() {
        uploadTempFiles.forEach(File::delete)
        uploadTempFiles.clear()
    }

    private fun deleteCameraTempFile() {
        // Deletes through the FileProvider URI rather than a File path, then clears the field so a
        // later chooser starts fresh.
        cameraOutputUri?.let { uri -> contentResolver.delete(uri, null, null) }
        cameraOutputUri = null
    }

    // Returns true when the activity handled the URI and the WebView must not load it, or false to
    // let the WebView load it.
    private fun handleNavigation(view: WebView, uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)
        val host = uri.host?.lowercase(Locale.US)

        if (scheme == "http" && host != null && host in MERCHANT_HOSTS) {
            view.loadUrl(uri.buildUpon().scheme("https").build().toString())
            return true
        }

        // Other http and https links, such as those on a different site, load in the WebView
        // unchanged.
        if (scheme == "http" || scheme == "https") return false

        // Any other scheme, such as mailto: or tel:, is handed to another app. If no app can open
        // it, a toast is shown and the link is still consumed.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            Toast.makeText(this, R.string.external_link_unavailable, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // Any exception while building or enqueuing, such as a URL scheme DownloadManager rejects,
        // shows the failure toast instead.
        runCatching {
            val request = DownloadManager.Request(url.toUri()).apply {
                setTitle(getString(R.string.download_title))
                setDescription(getString(R.string.download_description))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    guessDownloadFileName(contentDisposition, mimeType)
                )
                // Sends the WebView's cookies and user agent so the server sees the same session;
                // no cookies means an empty header value.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
                if (userAgent != null) addRequestHeader("User-Agent", userAgent)
                if (mimeType != null) setMimeType(mimeType)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(false)
            }

            // Enqueuing hands the transfer to the system DownloadManager. The toast confirms only
            // that it was queued, not that it finished.
            getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun guessDownloadFileName(contentDisposition: String?, mimeType: String?): String {
        // Example: attachment; filename="report.pdf" gives report.pdf. Path parts before the last
        // / or \ are dropped, and "." or ".." is rejected.
        val named = contentDisposition
            ?.substringAfter("filename=", "")
            ?.trim()
            ?.trim('"', '\'')
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
        if (named != null) return named

        val extension = when (mimeType?.lowercase(Locale.US)) {
            "application/pdf" -> ".pdf"
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            else -> ".bin"
        }
        // Fallback name, e.g. merchant-download-<current millis>.pdf for application/pdf.
        return "merchant-download-${System.currentTimeMillis()}$extension"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved if the WebView was never created; on restore this leaves savedState
        // null, so the start page loads again.
        webView?.let { view ->
            Bundle().also { state ->
                view.saveState(state)
                outState.putBundle(STATE_WEBVIEW, state)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        // resumeTimers and pauseTimers act on all WebViews in the process, not only this one. The
        // flush writes cookies to persistent storage.
        webView?.resumeTimers()
        CookieManager.getInstance().flush()
    }

    override fun onPause() {
        webView?.onPause()
        webView?.pauseTimers()
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        webView?.apply {
            // The view is stopped and destroyed first. Then the pending upload is answered with
            // null, and the temporary files and the reference are cleared.
            stopLoading()
            destroy()
        }
        pendingFileCallback?.onReceiveValue(null)
        pendingFileCallback = null
        deleteCameraTempFile()
        deleteUploadTempFiles()
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    }
}
