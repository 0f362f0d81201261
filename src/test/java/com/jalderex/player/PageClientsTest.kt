/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs by calling their
 * callbacks with hand-built requests instead of real traffic. It covers the fallback to the
 * bundled player page on a load error, serving cached media and the bundled logo from
 * shouldInterceptRequest, the file chooser round trip, permission and SSL handling, the scripts
 * run after a page finishes, and recovery from a lost renderer.
 */
package com.jalderex.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.jalderex.player.data.MediaCache
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageClientsTest {

    /**
     * Every request claims to be a main-frame GET without a gesture or redirect; only the URL and
     * headers differ between calls.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun mainFrameErrorBeforeAnyPageFinishedLoadsBundledPlayer() {
        val activity = launchPlayer().get()
        val webView = activity.pageView
        val client = shadowOf(webView).webViewClient
        // A null error is enough: before any onPageFinished the client switches the cache mode to
        // prefer cached copies and loads the bundled player asset, whose script reads the cached
        // playlist through AndroidStorageBridge.
        client.onReceivedError(webView, request("https://api.acmedisplay.example/player"), null)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        assertEquals("file:///android_asset/player/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("player/index.html").reader().readText().contains("AndroidStorageBridge.getPlaylistJson()"))

        // Once a page has finished, errors no longer replace it
        client.onPageFinished(webView, "https://api.acmedisplay.example/player")
        // The live URL is loaded again so lastLoadedUrl changes only if the next error replaces
        // the page.
        webView.loadUrl("https://api.acmedisplay.example/player")
        client.onReceivedError(webView, request("https://api.acmedisplay.example/player"), null)
        assertEquals("https://api.acmedisplay.example/player", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cachedMediaIsServedWithRangesAndLogosFromAssets() {
        val activity = launchPlayer().get()
        val webView = activity.pageView
        val client = shadowOf(webView).webViewClient
        // Each of the 100 bytes equals its index, so a read returning 10 proves the partial
        // response starts at offset 10.
        val cached = File(activity.filesDir, "offline-media/clip.mp4").apply { writeBytes(ByteArray(100) { it.toByte() }) }

        // A remote URL whose cached copy exists is answered from the file with status 200 and all
        // of its bytes.
        val whole = client.shouldInterceptRequest(webView, request("http://127.0.0.1:9/uploads/clip.mp4"))!!
        assertEquals(200, whole.statusCode)
        assertArrayEquals(cached.readBytes(), whole.data.readBytes())

        // Range bytes=10-19 on a file URI in the cache gives 206, and Content-Range names the
        // inclusive span and the total, 10 bytes starting at byte 10 of 100.
        val part = client.shouldInterceptRequest(webView, request(cached.toURI().toString(), mapOf("Range" to "bytes=10-19")))!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 10-19/100", part.responseHeaders["Content-Range"])
        assertEquals(10, part.data.read())

        // Files of one name that the playlist prefetch fetched for two URLs are each served for their own
        val urls = listOf("http://127.0.0.1:9/uploads/a/loop.mp4", "http://127.0.0.1:9/uploads/b/loop.mp4")
        // fileFor gives each URL a file of its own although both end in loop.mp4; writing the URL
        // as the content lets each response show which file served it.
        urls.forEach { MediaCache(activity).fileFor(it).writeText(it) }
        for (url in urls) {
            assertEquals(url, client.shouldInterceptRequest(webView, request(url))!!.data.reader().readText())
        }

        // A logo URL on an unrelated host is answered with the bytes of the bundled
        // player/logo.png.
        val logo = client.shouldInterceptRequest(webView, request("https://cdn.example/img/logo.png"))!!
        assertEquals(200, logo.statusCode)
        assertArrayEquals(activity.assets.open("player/logo.png").readBytes(), logo.data.readBytes())

        // A file outside the media cache folders is not served
        val outside = File(activity.cacheDir, "private.mp4").apply { writeBytes(ByteArray(10)) }
        // Null leaves the request to the WebView's own handling.
        assertNull(client.shouldInterceptRequest(webView, request(outside.toURI().toString())))
    }

    @Test
    fun fileChooserResultReachesThePageAndCancelGivesNull() {
        val activity = launchPlayer().get()
        val chrome = shadowOf(activity.pageView).webChromeClient
        var picked: Array<Uri>? = null
        val doc = Uri.parse("content://docs/1")

        // The callback records the chosen URIs; the chooser is an ACTION_GET_CONTENT started for a
        // result, and an OK result with data hands back that single URI.
        chrome.onShowFileChooser(activity.pageView, { picked = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(doc))
        assertArrayEquals(arrayOf(doc), picked)

        chrome.onShowFileChooser(activity.pageView, { picked = it }, null)
        // A cancelled chooser must still answer the callback, with null, since WebView expects one
        // answer per chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun permissionsGrantedSslCancelledCrashRecreatesAndPageScriptsRun() {
        val controller = launchPlayer()
        val activity = controller.get()
        val webView = activity.pageView
        val chrome = shadowOf(webView).webChromeClient
        val client = shadowOf(webView).webViewClient

        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://api.acmedisplay.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // Camera and microphone requests are granted with exactly the resources asked for, and the
        // geolocation prompt is answered with allow.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        var location: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://api.acmedisplay.example") { _, allow, _ -> location = allow }
        assertEquals(true, location)

        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://x"))
        // On an untrusted certificate the handler is cancelled, so the load stops instead of
        // proceeding.
        assertTrue(cancelled)

        client.onPageFinished(webView, "https://api.acmedisplay.example/player")
        // onPageFinished first runs the flag script; after 15 seconds of looper time the last
        // script run carries the [NativeKeepAlive] tag.
        assertEquals("window.isAndroidApk = true;", shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("[NativeKeepAlive]"))

        // Returning true tells WebView the crash was handled; the WebView is destroyed, and once
        // the looper idles the controller holds a new activity instance.
        assertTrue(client.onRenderProcessGone(webView, null))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
    }
}
