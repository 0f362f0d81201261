/*
 * STAND-IN for an Android device: runs the player on Robolectric as Android would start it
 * (SignageApp, then MainActivity created and resumed as the launcher opens it), with the app's
 * own saved server URL set from -Dhost.server. It keeps the main looper running until stopped,
 * or for -Dhost.seconds, and prints each URL the WebView loads and each PlayerViewModel state.
 * Start: see the README (run through Maven Surefire, which hosts Robolectric here).
 */
package com.jalderex.player.host

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.launchPlayer
import com.jalderex.player.pageView
import com.jalderex.player.viewmodel.PlayerViewModel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerHost {
    @Test
    fun run() {
        System.getProperty("host.server")?.let {
            ScreenStorage(RuntimeEnvironment.getApplication()).serverUrlOverride = it
        }
        val controller = launchPlayer()
        val viewModel = ViewModelProvider(controller.get())[PlayerViewModel::class.java]
        val seconds = System.getProperty("host.seconds")?.toLongOrNull() ?: 0L
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var url: String? = null
        var state: Any? = null
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val loaded = shadowOf(controller.get().pageView).lastLoadedUrl
            if (loaded != url) println("[host] WebView loads: ${loaded.also { url = it }}")
            if (viewModel.uiState.value != state) println("[host] state: ${viewModel.uiState.value.also { state = it }}")
            Thread.sleep(100)
        }
    }
}
