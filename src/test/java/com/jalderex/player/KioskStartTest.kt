/*
 * Checks what a launcher start sets up. The application class turns WebView debugging off; the
 * activity keeps the screen on and loads the default player URL in a WebView set for unattended
 * playback, with three named bridges. A saved server URL is trimmed and reduced to its origin
 * before /player is added, and a placeholder host falls back to the default. Recreating the
 * activity keeps both the loaded page and the view model instance.
 */
package com.jalderex.player

import android.view.WindowManager
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class KioskStartTest {

    /**
     * Robolectric shadow for the static WebView.setWebContentsDebuggingEnabled that records the
     * last value passed; null means it was never called.
     */
    @Implements(WebView::class)
    class DebuggingWebView {
        companion object {
            var debugging: Boolean? = null

            @JvmStatic
            @Implementation
            fun setWebContentsDebuggingEnabled(enabled: Boolean) {
                debugging = enabled
            }
        }
    }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun appStartTurnsWebViewDebuggingOff() {
        assertTrue(RuntimeEnvironment.getApplication() is SignageApp)
        // Comparing with false, unlike assertFalse on a nullable value, also fails when the call
        // never happened and the field stays null.
        assertEquals(false, DebuggingWebView.debugging)
    }

    @Test
    fun launcherStartShowsDefaultPlayerInKioskWebView() {
        val activity = launchPlayer().get()
        val webView = activity.pageView
        assertEquals("https://api.acmedisplay.example/player", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            // Media may start without a user gesture, and the user agent string ends with a suffix
            // that server pages can check for.
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertTrue(userAgentString.endsWith(" AcmeDisplay-Android-APK"))
        }
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidStorageBridge") is NativeStorageBridge)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidSettingsBridge") is NativeSettingsBridge)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidKioskBridge") is KioskBridge)
    }

    @Test
    fun savedServerUrlIsTrimmedAndPlaceholderHostsIgnored() {
        // Leading spaces and the path are dropped, so the launch loads the origin plus /player.
        storage().serverUrlOverride = "  http://127.0.0.1:9/m/dashboard"
        assertEquals("http://127.0.0.1:9/player", shadowOf(launchPlayer().get().pageView).lastLoadedUrl)

        // A saved URL on this host is treated as a placeholder, so the default target loads
        // instead.
        storage().serverUrlOverride = "https://old-player.onrender.com"
        assertEquals("https://api.acmedisplay.example/player", shadowOf(launchPlayer().get().pageView).lastLoadedUrl)
    }

    @Test
    fun recreationKeepsPageAndViewModel() {
        storage().serverUrlOverride = "http://127.0.0.1:9"
        val controller = launchPlayer()
        val viewModel = ViewModelProvider(controller.get())[PlayerViewModel::class.java]
        // recreate performs a configuration-change restart; getting the same view model instance
        // afterwards shows it survived, and the WebView URL shows the page was kept.
        controller.recreate()
        assertNotNull(shadowOf(controller.get().pageView).lastLoadedUrl)
        assertEquals("http://127.0.0.1:9/player", controller.get().pageView.url)
        assertSame(viewModel, ViewModelProvider(controller.get())[PlayerViewModel::class.java])
    }
}
