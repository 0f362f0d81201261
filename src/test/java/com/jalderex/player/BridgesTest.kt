/*
 * Drives the JavaScript bridges that MainActivity adds to its WebView by calling their Kotlin
 * methods directly instead of through page script. Each test gets a freshly launched player and
 * idles the main looper after calls whose effects are then read from storage, the activity or the
 * WebView shadow. The tests cover saving settings and the server URL, wiping the media cache,
 * orientation, the kiosk bridge's retry and watchdog, the cached playlist and the gateway selector
 * page.
 */
package com.jalderex.player

import android.content.pm.ActivityInfo
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgesTest {

    private val activity = launchPlayer().get()
    private val page = shadowOf(activity.pageView)
    /**
     * Fetched under the name page scripts use, so renaming the bridge on either side fails here.
     */
    private val settings = page.getJavascriptInterface("AndroidSettingsBridge") as NativeSettingsBridge

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun saveSettingsKeepsJsonAndAppliesBootAndWatchdog() {
        val json = """{"autoRestartOnBoot":false,"forceRestartOnClose":true,"watchdogEnabled":true,"volume":40}"""
        assertTrue(settings.saveSettings(json))
        // Runs anything the save posted to the main looper before the activity's watchdog state is
        // read.
        idle()
        assertEquals(json, settings.getSettings())
        assertFalse(storage().isAutoBootEnabled)
        assertTrue(settings.isWatchdogEnabled())
        assertTrue(activity.isWatchdogActive())
        // Text that does not parse as JSON makes the save return false.
        assertFalse(settings.saveSettings("not json"))
        assertEquals("android", settings.getPlatform())
        assertEquals("android", settings.getDeviceType())
    }

    @Test
    fun setServerUrlNormalisesSavesAndReloadsPlayer() {
        // The padded value with a /player/ path shows the rule: spaces and that path are stripped
        // for the saved URL, and the page is reloaded at the saved URL plus /player.
        assertTrue(settings.setServerUrl(" http://127.0.0.1:9/player/ "))
        idle()
        assertEquals("http://127.0.0.1:9", settings.getServerUrl())
        assertEquals("http://127.0.0.1:9/player", page.lastLoadedUrl)
    }

    @Test
    fun wipeCacheEmptiesEveryMediaCacheFolder() {
        // A clip goes into every media cache folder except filesDir itself, which is taken out of
        // the list; a file directly in filesDir must survive, so the wipe empties the cache
        // folders rather than filesDir.
        val files = (getAllMediaCacheDirs(activity) - activity.filesDir).map { File(it, "clip.mp4").apply { writeText("x") } }
        assertTrue(File(activity.filesDir, "offline-media/clip.mp4") in files)
        val other = File(activity.filesDir, "notes.txt").apply { writeText("x") }
        assertTrue(settings.wipeCache())
        assertTrue(files.none { it.exists() })
        assertTrue(other.exists())
    }

    @Test
    fun setOrientationPortraitLandscapeElseUnspecified() {
        settings.setOrientation("portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        settings.setOrientation("LANDSCAPE")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Matching ignores case, as LANDSCAPE shows, landscape maps to the sensor variant, and any
        // other word clears the request to unspecified.
        settings.setOrientation("sideways")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun kioskBridgeRetriesTargetAndTogglesWatchdog() {
        val kiosk = page.getJavascriptInterface("AndroidKioskBridge") as KioskBridge
        activity.pageView.loadUrl("file:///android_asset/player/index.html")
        // With the bundled offline page showing, retryLoad goes back to the default player URL
        // rather than reloading the asset page.
        kiosk.retryLoad()
        idle()
        assertEquals("https://api.acmedisplay.example/player", page.lastLoadedUrl)
        assertTrue(kiosk.setWatchdogEnabled(true))
        idle()
        assertTrue(kiosk.isWatchdogEnabled())
    }

    @Test
    fun storageBridgeGivesCachedPlaylist() {
        val bridge = page.getJavascriptInterface("AndroidStorageBridge") as NativeStorageBridge
        assertEquals("", bridge.getPlaylistJson())
        storage().savePlaylistJson("""{"items":[{"url":"http://127.0.0.1:9/uploads/a.png"}]}""")
        assertEquals("""{"items":[{"url":"http://127.0.0.1:9/uploads/a.png"}]}""", bridge.getPlaylistJson())
    }

    @Test
    fun gatewaySelectorShowsGatewaysStatusAndTarget() {
        // The selector is loaded as HTML data with a base URL, so its markup is read from the last
        // loadDataWithBaseURL; it shows the status text, the current target, a gateway choice and
        // a custom URL that is saved through the settings bridge.
        activity.showKioskSelector("Server unreachable", isError = true)
        idle()
        val html = page.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Server unreachable"))
        assertTrue(html.contains("Current Target: https://api.acmedisplay.example/player"))
        assertTrue(html.contains("selectGateway('https://cms.acmedisplay.example')"))
        assertTrue(html.contains("window.AndroidSettingsBridge.setServerUrl(clean)"))
        assertTrue(html.contains("Retry Now") && html.contains("Custom URL..."))
    }
}
