package com.jalderex.player

import android.webkit.JavascriptInterface

/**
 * Native kiosk bridge for the player page.
 * Exposes manual WebView recovery actions and the runtime watchdog toggle.
 */
class KioskBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun retryLoad() {
        activity.reloadFromBridge()
    }

    @JavascriptInterface
    fun setWatchdogEnabled(enabled: Boolean): Boolean {
        return try {
            activity.runOnUiThread { activity.updateWatchdog(enabled) }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun isWatchdogEnabled(): Boolean {
        return activity.isWatchdogActive()
    }
}
