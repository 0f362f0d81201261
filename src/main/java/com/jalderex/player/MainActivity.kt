/*
 * Runs a full-screen WebView and picks its page: the player or admin web app under the stored
 * server URL (admin when the package or application ID contains "admin"), the bundled player when
 * a main-frame load fails before any page has finished, or a generated gateway selector.
 * shouldInterceptRequest answers file, media and logo requests from bundled assets or the folders
 * of getAllMediaCacheDirs, honouring byte ranges. targetUrl is shared state: onCreate sets it,
 * reloadFromBridge replaces it for bridges and remote commands, and loadTargetUrl, the redirects
 * and the selector read it. A keep-alive pings the page every 15 seconds, and AlarmManager alarms
 * relaunch the activity while the stored watchdog flag is on.
 */
package com.jalderex.player

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.jalderex.player.data.MediaCache
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.viewmodel.PlayerViewModel

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileInputStream

class MainActivity : ComponentActivity() {

    /**
     * Created once per activity instance in onCreate. The keep-alive, save, restore, pause and
     * resume paths check isInitialized first; the other methods assume onCreate has already built
     * it.
     */
    private lateinit var webView: WebView
    private lateinit var storage: ScreenStorage
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guard for handleConnectionError. onPageFinished and reloadFromBridge clear it, so the next
     * connection error can show the selector again.
     */
    private var isRetrying = false
    /**
     * Blank means no gateway is configured, which only happens in admin builds with no usable
     * saved URL. reloadFromBridge replaces it. loadTargetUrl, both redirect paths, the selector
     * page and the initPlayer call all read it.
     */
    private var targetUrl: String = ""
    /**
     * Holds at most one pending page request for files. onShowFileChooser sets it, and the picker
     * result hands it the chosen URIs or null and then clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by every finished page, including the bundled fallback player and the selector page, and
     * never set back to false in this instance. The onReceivedError fallbacks therefore act only
     * before the first page has finished.
     */
    private var hasLoadedPlayerSuccessfully: Boolean = false

    /**
     * Reschedules itself from outside its try block, so a failure while evaluating the script does
     * not end the chain. onResume restarts it and onDestroy stops it; while the activity is paused
     * it keeps firing.
     */
    private val keepAliveRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                if (::webView.isInitialized) {
                    // Calls the page's heartbeat function if one is defined under either name, and
                    // reconnects window.socketClient when it exists but is disconnected. On a page
                    // that defines neither, such as the selector, the script does nothing. Its own
                    // try/catch keeps script errors in the console.
                    val js = """
                        (function() {
                            try {
                                if (typeof window.sendHeartbeat === 'function') {
                                    window.sendHeartbeat();
                                } else if (typeof sendHeartbeat === 'function') {
                                    sendHeartbeat();
                                }
                                if (window.socketClient && !window.socketClient.connected) {
                                    console.log('[NativeKeepAlive] Reconnecting socket client...');
                                    window.socketClient.connect();
                                }
                            } catch (e) {
                                console.warn('[NativeKeepAlive] Error:', e);
                            }
                        })();
                    """.trimIndent()
                    // The result is not needed, so no callback is passed.
                    webView.evaluateJavascript(js, null)
                }
            } catch (ignored: Throwable) { }
            // For example, if onResume runs at t = 0 the pings arrive at about 2 s, 17 s, 32 s and
            // so on.
            mainHandler.postDelayed(this, 15000L)
        }
    }

    // ── Native File Picker launcher result ─────────────────────────────────
    private val filePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val clipData = data?.clipData
            // A multiple selection arrives in clipData and a single pick in data. For example,
            // three chosen files produce an array of three URIs.
            val uris = if (clipData != null) {
                Array(clipData.itemCount) { i ->
                    clipData.getItemAt(i).uri
                }
            } else {
                // An OK result that carries no data gives null, which the page receives the same
                // way as a cancelled pick.
                data?.data?.let { arrayOf(it) }
            }
            fileUploadCallback?.onReceiveValue(uris)
        } else {
            fileUploadCallback?.onReceiveValue(null)
        }
        // Cleared so that a later result cannot reach a callback that has already been answered,
        // and so that onShowFileChooser does not answer it a second time.
        fileUploadCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 1. Hardware-accelerate the window and keep the screen on
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Keeps the display awake while this window is visible. onResume adds the flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Called again in onResume, because the system bars can come back while the activity is in
        // the background.
        hideSystemUI()

        // Must be created before the saved URL, tokens and watchdog flag are read below.
        storage = ScreenStorage(this)
        // Only starts the system permission dialog. onCreate carries on without waiting for the
        // answer.
        requestStoragePermissions()

        // Compute target URL based on the APK configuration
        val isAdminPackage = applicationContext.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)

        // Use the saved server URL unless it is blank or a placeholder host
        val rawOrigin = storage.serverUrlOverride
        // A blank saved URL, or one on either of the two hosting domains checked here, counts as
        // no saved URL, so the built-in choice in the else branch applies.
        val isInvalidPlaceholder = rawOrigin.isNullOrBlank() || rawOrigin.contains("onrender.com", ignoreCase = true) || rawOrigin.contains("vercel.app", ignoreCase = true)

        // Three outcomes. With a usable saved origin, admin builds get origin + "/m/dashboard" or
        // "/m/login" and player builds get origin + "/player". Without one, admin builds get a
        // blank target and player builds a fixed default player address.
        targetUrl = if (!isInvalidPlaceholder) {
            val origin = rawOrigin!!.trim().trimEnd(*charArrayOf())
                .removeSuffix("/player")
                .removeSuffix("/m/login")
                .removeSuffix("/m/dashboard")
                .removeSuffix("")
                .removeSuffix("/pair")

            // Admin builds open the dashboard directly when a session appears to exist, so a
            // device that is already logged in skips the login page.
            if (isAdminPackage) {
                // Pick dashboard or login depending on an existing session
                val cookies = try { CookieManager.getInstance().getCookie(origin) ?: "" } catch (e: Throwable) { "" }
                // Any of three cookie names counts as a session. For example, "us_auth_token=abc;
                // theme=dark" contains "us_auth_token=", so the target becomes origin +
                // "/m/dashboard".
                val hasCookieToken = cookies.contains("us_auth_token=") || cookies.contains("ultimate_signs_token=") || cookies.contains("US_ADMIN_AUTH_TOKEN=")
                // A token kept in native storage also counts, even when the WebView has no cookie
                // for this origin.
                val hasNativeToken = storage.authToken?.isNotBlank() == true
                
                if (hasCookieToken || hasNativeToken) {
                    "$origin/m/dashboard"
                } else {
                    "$origin/m/login"
                }
            } else {
                "$origin/player"
            }
        } else {
            // No usable saved URL. loadTargetUrl turns the blank admin target into the gateway
            // selector.
            if (isAdminPackage) {
                // No target; the gateway selector is shown instead
                "" 
            } else {
                "https://api.acmedisplay.example/player"
            }
        }

        // Re-arms the repeating relaunch alarm from the stored flag on every launch. It touches
        // only storage and AlarmManager, so it can run before the WebView exists, but storage must
        // already be set.
        updateWatchdog(storage.isWatchdogEnabled)

        // A new WebView is built on each onCreate. After recreate, the new activity instance gets
        // a fresh view and a fresh set of clients.
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Black, so nothing light shows between pages or before the first frame.
            setBackgroundColor(android.graphics.Color.BLACK)

            // Hardware layer for rendering
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Settings are applied before the bridges are added and before anything loads.
            configureSignageSettings(this)

            // Registered before the first load so that the first page already sees these globals.
            // The names are the ones the page calls, and the selector page uses
            // window.AndroidSettingsBridge.
            addJavascriptInterface(NativeStorageBridge(this@MainActivity), "AndroidStorageBridge")
            // Receives the WebView so that setServerUrl can read the current URL and keep an admin
            // user on the dashboard after the address changes.
            addJavascriptInterface(NativeSettingsBridge(this@MainActivity, this), "AndroidSettingsBridge")
            // retryLoad calls reloadFromBridge with no URL, which reloads the current targetUrl.
            // Watchdog calls go through updateWatchdog on the UI thread.
            addJavascriptInterface(KioskBridge(this@MainActivity), "AndroidKioskBridge")

            webChromeClient = object : WebChromeClient() {
                override fun getDefaultVideoPoster(): Bitmap? {
                    // A 1×1 transparent bitmap stands in for the video poster, so no placeholder
                    // image shows before a video's first frame.
                    val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(android.graphics.Color.TRANSPARENT)
                    return bitmap
                }

                override fun onPermissionRequest(request: PermissionRequest?) {
                    request?.grant(request.resources)
                }

                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                    callback?.invoke(origin, true, false)
                }

                // ─── Native file picker for web file inputs ──────────
                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Any earlier request that is still pending is answered with null before the
                    // new one replaces it, so the page is never left waiting on a callback that
                    // has been dropped.
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = filePathCallback

                    // Uses the page's accept types through createIntent when parameters are given;
                    // otherwise it offers any openable file.
                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }

                    // launch can throw when no app handles the page-specific intent. The generic
                    // any-file intent is then tried instead.
                    try {
                        filePickerLauncher.launch(intent)
                    } catch (e: Exception) {
                        val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                        filePickerLauncher.launch(fallbackIntent)
                    }
                    // Returning true tells the WebView that this code will call filePathCallback,
                    // which the picker result does.
                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                // Called when the renderer process crashes or is killed. Returning true reports it
                // as handled, which keeps the app process alive.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // Recover by recreating activity instead of crashing
                    view?.destroy()
                    // The old view cannot be used again, so the activity is rebuilt. The new
                    // onCreate gets a non-null savedInstanceState, so initPlayer is not called
                    // again.
                    this@MainActivity.recreate()
                    return true
                }

                // Returning true cancels the WebView's own navigation after this code has loaded
                // dest instead. Returning false lets the navigation continue.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A missing request or path gives an empty string.
                    val path = request?.url?.path ?: ""
                    if (isAdminPackage) {
                        // Redirect player and pairing paths back to the admin base URL
                        if (path == "/" || path.startsWith("/player") || path.startsWith("/pair")) {
                            val base = targetUrl
                                .substringBefore("/m/login")
                                .substringBefore("")
                                .substringBefore("/player")
                                .trimEnd(*charArrayOf())
                            
                            val dest = base + ""
                            view?.loadUrl(dest)
                            return true
                        }
                    } else {
                        // Redirect admin paths back to the player
                        if (path.startsWith("") || path == "" || path.startsWith("/admin")) {
                            val base = targetUrl
                                .substringBefore("/player")
                                .substringBefore("")
                                .trimEnd(*charArrayOf())
                            
                            val dest = "$base/player"
                            view?.loadUrl(dest)
                            return true
                        }
                    }
                    return false
                }

                // Runs on a WebView background thread, not the main thread. Returning null lets
                // the WebView fetch the URL itself. Found files are served from bundled assets
                // first, then from the media cache folders.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val urlStr = request?.url?.toString() ?: return null
                    
                    // Serve local files, cached media and bundled logos directly
                    if (urlStr.startsWith("file:", true) || urlStr.contains("/uploads/") || urlStr.contains("media") ||
                        urlStr.endsWith("", ignoreCase = true) || urlStr.endsWith("", ignoreCase = true) ||
                        urlStr.endsWith(".png", ignoreCase = true) || urlStr.endsWith(".jpg", ignoreCase = true) ||
                        urlStr.endsWith(".jpeg", ignoreCase = true)) {
                        
                        // Filled by the first source that yields a file: the file: URL itself, or
                        // a lookup by file name in the cache.
                        var interceptedFile: File? = null

                        // 1. Direct physical path file resolution
                        if (urlStr.startsWith("file:", ignoreCase = true)) {
                            try {
                                val uri = Uri.parse(urlStr)
                                val filePath = uri.path
                                if (!filePath.isNullOrBlank()) {
                                    val f = File(filePath)
                                    // A file: URL is served only when it is an existing, non-empty
                                    // regular file inside one of the media cache folders. Any
                                    // other file: URL goes on to the name lookup.
                                    if (f.exists() && f.isFile && f.length() > 0 && isInsideMediaCacheDirs(f)) {
                                        interceptedFile = f
                                    }
                                }
                            } catch (ignored: Throwable) {
                                // Fall through
                            }
                        }

                        // 2. Filename parsing, bundled logo assets & scan of all media cache directories
                        try {
                            if (interceptedFile == null) {
                                val rawFileName = urlStr.substringBefore("?").substringBefore("#").substringAfterLast("/")
                                val fileName = Uri.decode(rawFileName)
                                
                                // The first matching rule wins. "logo-emblem-dark.svg" maps to
                                // player/logo-icon.png, and "logo-icon-banner.png" also maps to
                                // the icon, because that rule is checked before the banner rule.
                                val assetFallbackName = when {
                                    fileName.contains("logo-icon", ignoreCase = true) || fileName.contains("logo-emblem", ignoreCase = true) -> "player/logo-icon.png"
                                    fileName.contains("logo-banner", ignoreCase = true) -> "player/logo-banner.png"
                                    fileName.contains("New Final Brand Logo", ignoreCase = true) -> "player/New Final Brand Logo.jpg"
                                    fileName.equals("logo.png", ignoreCase = true) || fileName.contains("logo.png", ignoreCase = true) -> "player/logo.png"
                                    else -> null
                                }
                                
                                // A matched logo is answered from the APK's assets with status
                                // 200. If the asset cannot be opened, the request goes on to the
                                // cache search.
                                if (assetFallbackName != null) {
                                    try {
                                        val assetStream = this@MainActivity.assets.open(assetFallbackName)
                                        val mime = if (assetFallbackName.endsWith(".png", true)) "image/png" else "image/jpeg"
                                        return WebResourceResponse(
                                            mime,
                                            null,
                                            200,
                                            "OK",
                                            mutableMapOf(
                                                "Accept-Ranges" to "bytes",
                                                "Content-Type" to mime,
                                                "Access-Control-Allow-Origin" to "*",
                                                "Access-Control-Allow-Methods" to "GET, OPTIONS, HEAD",
                                                "Access-Control-Allow-Headers" to "*",
                                                "Cache-Control" to "public, max-age=31536000"
                                            ),
                                            assetStream
                                        )
                                    } catch (ignored: Throwable) { }
                                }

                                // Calling this also creates any missing cache folders. The scan
                                // covers the files directly inside each folder, not subfolders.
                                val nativeMediaCacheDirs = getAllMediaCacheDirs(this@MainActivity)
                                val allMediaFiles = nativeMediaCacheDirs.flatMap { if (it.exists()) it.listFiles()?.toList() ?: emptyList() else emptyList() }

                                // The playlist prefetch's own file for this URL first, then any file of its name
                                interceptedFile = MediaCache(this@MainActivity).fileFor(urlStr).takeIf { it.length() > 0 } ?: allMediaFiles.find { cached ->
                                    if (!cached.isFile || cached.length() == 0L || cached.name.endsWith(".tmp")) return@find false
                                    // A cached file matches on any of four checks: the same name;
                                    // the same text before the first dot ("promo.webm" matches
                                    // "promo.mp4"); or either name, when it is at least 8
                                    // characters long, having its first 16 characters contained in
                                    // the other. For example, the raw name "welcome-loop.mp4"
                                    // matches "53821_welcome-loop.mp4". Empty files and ".tmp"
                                    // downloads are skipped, and the first match in folder order
                                    // wins.
                                    val cachedBase = cached.name.substringBefore(".")
                                    val fileBase = rawFileName.substringBefore(".")
                                    
                                    (cached.name == rawFileName) || 
                                    (cachedBase == fileBase) || 
                                    (rawFileName.length >= 8 && cached.name.contains(rawFileName.take(16))) ||
                                    (cached.name.length >= 8 && rawFileName.contains(cached.name.take(16)))
                                }
                            }
                        } catch (ignored: Throwable) {
                            // Ignore and let it pass out to normal loading
                        }

                        // The file is checked again because it can be deleted between the lookup
                        // and this point, for example by wipeCache.
                        if (interceptedFile != null && interceptedFile.exists()) {
                            try {
                                val mime = when {
                                    interceptedFile.name.endsWith(".png", ignoreCase = true) -> "image/png"
                                    interceptedFile.name.endsWith(".jpg", ignoreCase = true) || interceptedFile.name.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
                                    interceptedFile.name.endsWith("", ignoreCase = true) -> ""
                                    interceptedFile.name.endsWith("", ignoreCase = true) -> ""
                                    else -> "video/mp4"
                                }
                                val fileSize = interceptedFile.length()
                                
                                // Look for range header (to support seekable video scrubbing)
                                val rangeHeader = request.requestHeaders?.get("Range") ?: request.requestHeaders?.get("range")
                                // Only headers in the "bytes=" form are handled. With no header,
                                // or any other form, the whole file is sent with status 200.
                                if (!rangeHeader.isNullOrBlank() && rangeHeader.startsWith("bytes=")) {
                                    val rangeVal = rangeHeader.removePrefix("bytes=").trim()
                                    val parts = rangeVal.split("-")
                                    // A missing or unparsable start gives 0, and a missing end
                                    // gives the last byte. For a 1000-byte file, "bytes=200-"
                                    // gives start 200 and end 999.
                                    var start = parts.getOrNull(0)?.toLongOrNull() ?: 0L
                                    var end = if (parts.size > 1 && parts[1].isNotBlank()) parts[1].toLongOrNull() ?: (fileSize - 1) else (fileSize - 1)
                                    
                                    // An end past the file is clamped. With "bytes=0-1999" on a
                                    // 1000-byte file, end becomes 999.
                                    if (end >= fileSize) end = fileSize - 1
                                    // Inclusive length. Start 200 and end 999 give 800, and the
                                    // response states "bytes 200-999/1000".
                                    val contentLength = (end - start + 1).coerceAtLeast(0)
                                    
                                    val stream = FileInputStream(interceptedFile)
                                    if (start > 0) {
                                        // Moves the stream to the first requested byte through its
                                        // FileChannel, so the response body begins at start.
                                        stream.channel.position(start)
                                    }
                                    
                                    // A 206 response carries the range and its length, which the
                                    // media element needs in order to seek within cached video.
                                    return WebResourceResponse(
                                        mime,
                                        null,
                                        206,
                                        "Partial Content",
                                        mutableMapOf(
                                            "Accept-Ranges" to "bytes",
                                            "Content-Range" to "bytes $start-$end/$fileSize",
                                            "Content-Length" to contentLength.toString(),
                                            "Content-Type" to mime,
                                            "Access-Control-Allow-Origin" to "*",
                                            "Access-Control-Allow-Methods" to "GET, OPTIONS, HEAD",
                                            "Access-Control-Allow-Headers" to "*",
                                            "Cache-Control" to "public, max-age=31536000"
                                        ),
                                        stream
                                    )
                                } else {
                                    // The whole file is sent with its full length, and
                                    // Accept-Ranges tells the player that it can ask for ranges
                                    // later.
                                    val stream = FileInputStream(interceptedFile)
                                    return WebResourceResponse(
                                        mime,
                                        null,
                                        200,
                                        "OK",
                                        mutableMapOf(
                                            "Accept-Ranges" to "bytes",
                                            "Content-Length" to fileSize.toString(),
                                            "Content-Type" to mime,
                                            "Access-Control-Allow-Origin" to "*",
                                            "Access-Control-Allow-Methods" to "GET, OPTIONS, HEAD",
                                            "Access-Control-Allow-Headers" to "*",
                                            "Cache-Control" to "public, max-age=31536000"
                                        ),
                                        stream
                                    )
                                }
                            } catch (ignored: Throwable) {
                                // Fallback to normal webview request
                            }
                        }
                    }
                    // Reached when nothing was found or serving failed. The default returns null,
                    // so the WebView loads the URL normally.
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Any finished page, including the selector or the bundled player, clears the
                    // retry guard and turns off the onReceivedError fallback.
                    isRetrying = false
                    hasLoadedPlayerSuccessfully = true
                    // Writes cookies to storage, so the session check in onCreate can find the
                    // admin login cookies after the process restarts.
                    CookieManager.getInstance().flush()

                    // Inject global flag so the web-app knows it is running within the Android APK!
                    view?.evaluateJavascript("window.isAndroidApk = true;", null)
                    
                    // Admin builds leave player and pairing pages for the admin base URL
                    if (isAdminPackage && url != null) {
                        try {
                            // Parse failures are ignored, and the page just loaded stays on
                            // screen.
                            val path = Uri.parse(url).path ?: ""
                            if (path == "/" || path.startsWith("/player") || path.startsWith("/pair")) {
                                val base = url.substringBefore("/player")
                                    .substringBefore("/pair")
                                    .trimEnd(*charArrayOf())
                                
                                val dest = base + ""
                                view?.loadUrl(dest)
                            }
                        } catch (ignored: Throwable) { }
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The connection is refused on any certificate error, so such a page never
                    // loads in this view.
                    handler?.cancel()
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only a failure of the main page, and only before any page has finished.
                    // Failed images or scripts, and failures after the first success, are left to
                    // the page.
                    if (request?.isForMainFrame == true && !hasLoadedPlayerSuccessfully) {
                        // Prefer cached resources over the network
                        view?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        
                        // Load the bundled local player instead of showing an error page
                        view?.loadUrl("file:///android_asset/player/index.html")
                    }
                }

                @Suppress("DEPRECATION")
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    if (!hasLoadedPlayerSuccessfully && view != null) {
                        view.loadUrl("file:///android_asset/player/index.html")
                    }
                }

                // HTTP error statuses such as 404 are left to the page and do not trigger the
                // bundled-player fallback.
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                }
            }
        }

        setContentView(webView)
        
        // onResume runs right after onCreate and replaces this 5-second post with a 2-second one,
        // so in practice the first ping comes at about 2 s.
        mainHandler.postDelayed(keepAliveRunnable, 5000L)
        
        if (savedInstanceState != null) {
            // restoreState returns null when it cannot restore. If it does restore but there is
            // still no URL, the target is loaded fresh.
            val restored = webView.restoreState(savedInstanceState)
            if (restored == null || webView.url.isNullOrBlank()) {
                loadTargetUrl()
            }
        } else {
            loadTargetUrl()
        }

        // Native server connection, started once for its view model, on the WebView's server
        val viewModel = ViewModelProvider(this)[PlayerViewModel::class.java]
        // lifecycleScope cancels this collection when the activity is destroyed, so after a
        // recreate only the new instance acts on commands.
        lifecycleScope.launch {
            // The command held when collecting starts is none or was carried out before a restart
            viewModel.lastRemoteCommand.drop(1).filterNotNull().collect { command ->
                when (command) {
                    // Reloads the current targetUrl on the main thread, with the same dashboard
                    // guard that loadTargetUrl applies.
                    RemoteCommand.RELOAD -> reloadFromBridge()
                    // Builds a separate bridge only to reuse wipeCache, which deletes the plain
                    // files in each cache folder apart from filesDir itself. The page is not
                    // reloaded.
                    RemoteCommand.WIPE_CACHE -> NativeSettingsBridge(this@MainActivity, webView).wipeCache()
                    // The new instance receives saved state, so the WebView restores its page and
                    // initPlayer is skipped.
                    RemoteCommand.RESTART -> recreate()
                }
            }
        }
        if (savedInstanceState == null) {
            val metrics = resources.displayMetrics
            viewModel.initPlayer("${metrics.widthPixels}x${metrics.heightPixels}", targetUrl.removeSuffix("/player"))
        }
    }

    /**
     * Loads targetUrl into the view. When it is blank, admin builds get the selector and player
     * builds the bundled player. Admin builds first return early when the view already shows a URL
     * containing "/m/dashboard", so a reload from a bridge or remote RELOAD does not move a
     * logged-in user.
     */
    private fun loadTargetUrl() {
        val isAdminPackage = applicationContext.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)
        val currentUrl = webView.url
        
        if (isAdminPackage) {
            // Stay on the admin portal if it is already open
            val isViewingDashboard = currentUrl?.contains("/m/dashboard") == true || (currentUrl?.contains("") == true && !currentUrl.contains("/m/login"))
            if (!currentUrl.isNullOrBlank() && isViewingDashboard) {
                return
            }
        }

        if (targetUrl.isNotBlank()) {
            webView.loadUrl(targetUrl)
        } else {
            // Admin builds show the gateway selector, player builds load the bundled player
            if (isAdminPackage) {
                showKioskSelector("Select server gateway to initialize Mobile Admin", isError = false)
            } else {
                webView.loadUrl("file:///android_asset/player/index.html")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Only key-down events are remapped. evaluateJavascript hands back its result later, on the
     * main thread, as a JSON string, so a function returning true arrives as "true", and each
     * fallback runs inside that callback.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val isAdminPackage = applicationContext.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)
            // Read here because the admin fallbacks inside the callbacks need it.
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_SETTINGS -> {
                    // Trigger the web application settings modal
                    webView.evaluateJavascript("""
                        (function() {
                            if (typeof openSettingsModal === 'function') {
                                openSettingsModal();
                                return true;
                            }
                            var btn = document.getElementById('btn-player-settings-gear') || document.getElementById('btn-player-settings-bottom');
                            if (btn && typeof btn.click === 'function') {
                                btn.click();
                                return true;
                            }
                            return false;
                        })();
                    """.trimIndent()) { result ->
                        if (result != "true") {
                            // No settings modal in the page: admin builds show the gateway selector
                            if (isAdminPackage) {
                                showKioskSelector("Server Gateway & Display Settings", isError = false)
                            }
                        }
                    }
                    // Consumed at once because the script's answer only arrives later. Key-up
                    // events for these keys are not intercepted and go on to super.
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Native dpad select / enter clicks the focused web element
                    webView.evaluateJavascript("""
                        (function() {
                            var el = document.activeElement;
                            if (el && typeof el.click === 'function' && el !== document.body) {
                                el.click();
                                return true;
                            }
                            return false;
                        })();
                    """.trimIndent()) { result ->
                        if (result != "true") {
                            // Pass the key on to the WebView
                            webView.dispatchKeyEvent(event)
                        }
                    }
                    // When no element was clicked, the same key-down event is handed to the
                    // WebView, so that native input fields still receive Enter.
                    return true
                }
                // Order: an open settings modal is closed first, then history goes back one page,
                // then admin builds show the selector. In player builds with no history, the key
                // does nothing here.
                KeyEvent.KEYCODE_BACK -> {
                    webView.evaluateJavascript("""
                        (function() {
                            var modal = document.getElementById('modal-settings');
                            if (modal && modal.classList.contains('open')) {
                                if (typeof closeSettingsModal === 'function') closeSettingsModal();
                                else modal.classList.remove('open');
                                return true;
                            }
                            return false;
                        })();
                    """.trimIndent()) { result ->
                        if (result != "true") {
                            if (webView.canGoBack()) {
                                webView.goBack()
                            } else {
                                if (isAdminPackage) {
                                    showKioskSelector("Server Gateway & Display Settings", isError = false)
                                }
                            }
                        }
                    }
                    return true
                }
            }
        }
        // Every other key, and every key-up event, goes through normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    fun showKioskSelector(statusMsg: String, isError: Boolean = false) {
        val isAdminPackage = applicationContext.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)

        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                <title>Acme Display - Media Player</title>
                <style>
                    * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; }
                    body { background: #07090E; color: #FFFFFF; display: flex; flex-direction: column; align-items: center; justify-content: center; min-height: 100vh; overflow-y: auto; padding: 20px; text-align: center; }
                    .logo { font-size: 26px; font-weight: 900; letter-spacing: -0.5px; color: #00FF66; margin-bottom: 4px; }
                    .subtitle { font-size: 11px; font-weight: 700; text-transform: uppercase; letter-spacing: 2px; color: #8899A6; margin-bottom: 24px; }
                    .card { background: #0F1423; border: 1px solid #1E2538; border-radius: 20px; padding: 24px; max-width: 480px; width: 100%; box-shadow: 0 20px 40px rgba(0,0,0,0.5); }
                    .status-pill { display: inline-flex; align-items: center; gap: 8px; background: ${if (isError) "rgba(255, 68, 68, 0.1)" else "rgba(0, 255, 102, 0.1)"}; border: 1px solid ${if (isError) "rgba(255, 68, 68, 0.3)" else "rgba(0, 255, 102, 0.2)"}; padding: 6px 14px; border-radius: 9999px; font-size: 11px; font-weight: 700; color: ${if (isError) "" else ""}; margin-bottom: 16px; }
                    .pulse { width: 8px; height: 8px; background: ${if (!isError) "" else ""}; border-radius: 50%; animation: ping 1.5s infinite; }
                    .err-msg { font-size: 12px; color: #8899A6; margin-bottom: 8px; }
                    .target { font-size: 11px; font-family: monospace; color: #657786; margin-bottom: 16px; word-break: break-all; }
                    .gateway-label { font-size: 11px; font-weight: 700; text-transform: uppercase; color: #8899A6; letter-spacing: 1px; margin-top: 12px; margin-bottom: 8px; text-align: left; }
                    .btn-list { display: flex; flex-direction: column; gap: 8px; margin-bottom: 12px; }
                    button { padding: 12px 16px; border-radius: 12px; border: none; font-size: 12px; font-weight: 700; cursor: pointer; transition: all 0.2s; outline: none; }
                    button:focus, button:focus-visible { outline: 3px solid #00FF66 !important; background: #222C44 !important; transform: scale(1.02); }
                    .btn-gateway { background: #182032; border: 1px solid #2B3650; color: #FFFFFF; text-align: left; display: flex; justify-content: space-between; align-items: center; }
                    .btn-gateway:hover, .btn-gateway:active { background: #222C44; border-color: #00FF66; }
                    .btn-gateway span.badge { font-size: 9px; padding: 2px 8px; border-radius: 6px; background: rgba(0, 255, 102, 0.15); color: #00FF66; font-weight: 800; }
                    .btn-row { display: flex; gap: 8px; margin-top: 10px; }
                    .btn-retry { flex: 1; background: #00FF66; color: #07090E; }
                    .btn-custom { flex: 1; background: #2B3650; color: #FFFFFF; }
                    @keyframes ping { 0% { transform: scale(0.8); opacity: 0.8; } 50% { transform: scale(1.3); opacity: 1; } 100% { transform: scale(0.8); opacity: 0.8; } }
                </style>
            </head>
            <body>
                <div class="logo">ACME DISPLAY</div>
                <div class="subtitle">${if (isAdminPackage) "MOBILE ADMIN KIOSK" else "HARDWARE DISPLAY ENGINE"}</div>
                <div class="card">
                    <div class="status-pill"><div class="pulse"></div>${if (isError) "Connection Disconnected" else "Gateway Configuration Required"}</div>
                    <p class="err-msg">$statusMsg</p>
                    <div class="target">${if (targetUrl.isNotBlank()) "Current Target: $targetUrl" else "No Gateway Configured"}</div>
                    
                    <div class="gateway-label">Select Official Gateway:</div>
                    <div class="btn-list">
                        <button class="btn-gateway" tabindex="1" onclick="selectGateway('https://api.acmedisplay.example')">
                            <span>Official Production Cloud (api.acmedisplay.example)</span>
                            <span class="badge">OFFICIAL</span>
                        </button>
                        <button class="btn-gateway" tabindex="2" onclick="selectGateway('https://cms.acmedisplay.example')">
                            <span>Production CMS Portal (cms.acmedisplay.example)</span>
                            <span class="badge">CMS</span>
                        </button>
                        <button class="btn-gateway" tabindex="3" onclick="selectGateway('http://10.10.11.109:3000')">
                            <span>LAN Server (10.10.11.109:3000)</span>
                            <span class="badge">LAN</span>
                        </button>
                        <button class="btn-gateway" tabindex="4" onclick="selectGateway('http://localhost:3000')">
                            <span>Local Dev (localhost:3000)</span>
                            <span class="badge">LOCAL</span>
                        </button>
                    </div>

                    <div class="btn-row">
                        ${if (targetUrl.isNotBlank()) """<button class="btn-retry" tabindex="5" onclick="location.reload()">Retry Now</button>""" else ""}
                        <button class="btn-custom" tabindex="6" onclick="customUrl()">Custom URL...</button>
                    </div>
                </div>
                <script>
                    function selectGateway(baseUrl) {
                        var clean = baseUrl.replace(/\/player${'$'}/, "").replace(/\/m\/login${'$'}/, "").replace(/\/m${'$'}/, "").replace(/\/pair${'$'}/, "");
                        if (window.AndroidSettingsBridge) {
                            window.AndroidSettingsBridge.setServerUrl(clean);
                        } else {
                            location.href = clean + "${if (isAdminPackage) "/m/login" else "/player"}";
                        }
                    }

                    function customUrl() {
                        var entered = prompt("Enter Gateway Server URL (e.g. https://api.acmedisplay.example):", "${if (targetUrl.isNotBlank()) targetUrl else "https://api.acmedisplay.example"}");
                        if (entered && entered.trim().length > 0) {
                            selectGateway(entered.trim());
                        }
                    }
                </script>
            </body>
            </html>
        """.trimIndent()
        
        // Posted to the main looper because callers can run off the main thread. A load failure is
        // ignored, and the current page stays.
        mainHandler.post {
            try {
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            } catch (ignored: Exception) {}
        }
    }

    /**
     * canonicalFile resolves ".." and symbolic links before the prefix test, so
     * ".../files/media/../x.mp4" is compared as ".../files/x.mp4". Because filesDir itself is one
     * of the folders, any file beneath it passes.
     */
    private fun isInsideMediaCacheDirs(file: File): Boolean {
        val target = file.canonicalFile
        return getAllMediaCacheDirs(this@MainActivity).any { dir ->
            val base = dir.canonicalFile
            // A separator is appended, so a folder matches only its own contents. Base
            // ".../files/media" tests the prefix ".../files/media/", which
            // ".../files/media_cache/a.mp4" does not have.
            target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        }
    }

    private fun handleConnectionError(errorMsg: String) {
        if (isRetrying) return
        isRetrying = true
        showKioskSelector(errorMsg, isError = true)
    }

    /**
     * Bridge methods run on a non-UI thread and the WebView must be used on the main thread, so
     * everything is posted there. A null or blank newUrl keeps the current targetUrl and just
     * reloads it.
     */
    fun reloadFromBridge(newUrl: String? = null) {
        mainHandler.post {
            isRetrying = false
            if (!newUrl.isNullOrBlank()) {
                val isAdminPackage = applicationContext.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)
                val currentUrl = webView.url
                
                if (isAdminPackage) {
                    val isViewingDashboard = currentUrl?.contains("/m/dashboard") == true
                    val isTargetLoginPage = newUrl.endsWith("/m/login")
                    
                    if (!currentUrl.isNullOrBlank() && isViewingDashboard && isTargetLoginPage) {
                        // Keep the open dashboard instead of switching back to the login page
                        return@post
                    }
                }
                // Set before loadTargetUrl so that the new address is the one loaded, although
                // loadTargetUrl's own dashboard check can still skip the load.
                targetUrl = newUrl
            }
            loadTargetUrl()
        }
    }

    /**
     * Applied once to each new WebView in onCreate, before the bridges are added and the first
     * page loads.
     */
    private fun configureSignageSettings(view: WebView) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
        // Focus lets D-pad and Enter keys reach the page, and lets document.activeElement track
        // the focused element for dispatchKeyEvent.
        view.requestFocus()

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Videos start without a touch, which a screen with nobody at it needs.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            displayZoomControls = false
            // Appended once to each new view, so the page and the server can recognise the APK by
            // its user agent.
            userAgentString = userAgentString + " AcmeDisplay-Android-APK"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are a per-WebView setting, so this call needs the view.
            setAcceptThirdPartyCookies(view, true)
        }
    }

    /**
     * Called from onCreate with the stored value and from the bridges on the UI thread. It keeps a
     * repeating relaunch alarm in step with the flag.
     */
    fun updateWatchdog(enabled: Boolean) {
        // Saved before any alarm work, so the flag is kept even when AlarmManager is missing, and
        // onStop and onDestroy read it later.
        storage.isWatchdogEnabled = enabled
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val watchdogIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK allows the alarm to start the activity from outside an activity. CLEAR_TOP
            // with SINGLE_TOP delivers the launch to an existing top instance through onNewIntent
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // From API 31 a PendingIntent must declare whether it is mutable. FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent and refreshes its extras.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The request code differs from the one in scheduleWatchdogRelaunch, so the repeating
        // alarm and the one-shot relaunch are separate PendingIntents and do not replace each
        // other.
        val pendingIntent = PendingIntent.getActivity(this, 9001, watchdogIntent, pendingFlags)
        if (enabled) {
            try {
                // The first launch comes 60 s from now and then every 60 s. Setting an alarm with
                // an equal PendingIntent replaces the earlier alarm, so the repeated calls from
                // onCreate do not stack.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 60_000L,
                    60_000L,
                    pendingIntent
                )
            } catch (ignored: Throwable) {
                try {
                    // If the repeating alarm is refused, a single launch 60 s from now is
                    // scheduled instead.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000L, pendingIntent)
                } catch (ignored2: Throwable) { }
            }
        } else {
            try {
                // Cancelling finds the alarm because this PendingIntent is equal to the one set
                // above: same request code, same intent.
                alarmManager.cancel(pendingIntent)
            } catch (ignored: Throwable) { }
        }
    }

    /**
     * Reports the stored flag, not whether an alarm is actually scheduled.
     */
    fun isWatchdogActive(): Boolean {
        return storage.isWatchdogEnabled
    }

    /**
     * Saves the WebView's back/forward state, so onCreate can restore the page after a recreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (::webView.isInitialized) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized) {
            // Pauses the WebView's processing while the activity is hidden. The keep-alive posts
            // keep running.
            webView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()
        
        // Removing the pending post first keeps a single keep-alive chain running, even when
        // onResume follows onCreate or repeats.
        mainHandler.removeCallbacks(keepAliveRunnable)
        mainHandler.postDelayed(keepAliveRunnable, 2000L)

        if (::webView.isInitialized) {
            webView.onResume()
        }
    }

    /**
     * With the watchdog on, leaving the screen, for example by switching to another app, schedules
     * a relaunch about 2 s later.
     */
    override fun onStop() {
        super.onStop()
        if (storage.isWatchdogEnabled) {
            scheduleWatchdogRelaunch(2000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The keep-alive is stopped only here, so that it does not call into a destroyed view.
        mainHandler.removeCallbacks(keepAliveRunnable)
        if (storage.isWatchdogEnabled) {
            // Uses the same request code as onStop, so when onStop is followed by onDestroy only
            // one relaunch remains, about 2 s after destruction.
            scheduleWatchdogRelaunch(2000L)
        }
    }

    /**
     * One-shot counterpart of updateWatchdog's repeating alarm, with its own request code. A new
     * call replaces any relaunch still pending from an earlier call.
     */
    private fun scheduleWatchdogRelaunch(delayMs: Long) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val watchdogIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(this, 9002, watchdogIntent, pendingFlags)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An exact alarm that is allowed while the device is idle. Where exact alarms need
                // a permission that the app lacks, the call throws and the inexact set below is
                // used.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMs,
                    pendingIntent
                )
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent)
            }
        } catch (ignored: Throwable) {
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent)
            } catch (ignored2: Throwable) { }
        }
    }

    override fun onBackPressed() {
        // Block device's physical BACK button from exiting the kiosk app loop when Watchdog is toggled On!
        if (storage.isWatchdogEnabled) {
            // Do nothing (block exit)
        } else {
            super.onBackPressed()
        }
    }

    private fun requestStoragePermissions() {
        try {
            val permissions = mutableListOf<String>()
            // API 28 and below request read and write access; API 29 to 32 request read only; API
            // 33 and above request nothing.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            // Only permissions not yet granted are requested. The answer arrives asynchronously
            // and is not awaited here.
            val missing = permissions.filter { checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) {
                requestPermissions(missing.toTypedArray(), 1001)
            }
        } catch (ignored: Throwable) {
        }
    }

    private fun hideSystemUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // A swipe shows the bars for a moment, after which they hide again without any
                    // call from the app.
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Before API 30 the same effect uses the immersive-sticky UI flags on the decor
                // view.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (ignored: Throwable) {
        }
    }
}

/**
 * Get every directory that might contain cached media from any module version.
 * Returns all existing (or creatable) candidates, without duplicates.
 */
fun getAllMediaCacheDirs(context: Context): List<File> {
    // Every call also creates any missing folder, and a folder that cannot be created is left out.
    // The cache scan in shouldInterceptRequest, isInsideMediaCacheDirs and wipeCache all use this
    // list.
    val dirs = mutableListOf<File>()

    // 1. Internal filesDir/media
    val filesDirMedia = File(context.filesDir, "media")
    if (filesDirMedia.exists() || filesDirMedia.mkdirs()) dirs += filesDirMedia

    // 2. Internal cacheDir/media
    val cacheDirMedia = File(context.cacheDir, "media")
    if (cacheDirMedia.exists() || cacheDirMedia.mkdirs()) dirs += cacheDirMedia

    // 3. Internal filesDir/media_cache
    val filesDirMediaCache = File(context.filesDir, "media_cache")
    if (filesDirMediaCache.exists() || filesDirMediaCache.mkdirs()) dirs += filesDirMediaCache

    // 4. Internal cacheDir/media_cache
    val cacheDirMediaCache = File(context.cacheDir, "media_cache")
    if (cacheDirMediaCache.exists() || cacheDirMediaCache.mkdirs()) dirs += cacheDirMediaCache

    // 5. External storage variants
    val externalMedia = context.getExternalFilesDir("media")
    // getExternalFilesDir returns null when shared storage is not available, and the folder is
    // then skipped.
    if (externalMedia != null && (externalMedia.exists() || externalMedia.mkdirs())) dirs += externalMedia

    val externalMediaCache = context.getExternalFilesDir("media_cache")
    if (externalMediaCache != null && (externalMediaCache.exists() || externalMediaCache.mkdirs())) dirs += externalMediaCache

    // MediaCache's playlist prefetch folder, filesDir/offline-media
    val offlineMedia = File(context.filesDir, "offline-media")
    if (offlineMedia.exists() || offlineMedia.mkdirs()) dirs += offlineMedia

    // 6. Always include the base filesDir too
    dirs += context.filesDir

    // The first occurrence of each path is kept, so the order above is the order in which cached
    // files are searched. filesDir always comes last, and wipeCache subtracts it.
    return dirs.distinctBy { it.absolutePath }
}
