package com.jalderex.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jalderex.player.data.ScreenStorage
import org.json.JSONObject

/**
 * Provides native settings methods to the web page via a JavaScript bridge.
 * The page can read the stored native settings as JSON and save them back.
 */
class NativeSettingsBridge(
    private val context: Context,
    private val webView: WebView? = null,
) {
    private val storage: ScreenStorage by lazy { ScreenStorage(context) }

    @JavascriptInterface
    fun getSettings(): String {
        // Return current settings as a JSON string
        return storage.getPlayerSettingsJson() ?: "{}"
    }

    @JavascriptInterface
    fun saveSettings(settingsJson: String): Boolean {
        return try {
            // Save the full settings JSON
            storage.savePlayerSettingsJson(settingsJson)
            // Parse the JSON to extract boot/watchdog settings
            val obj = JSONObject(settingsJson)
            if (obj.has("autoRestartOnBoot")) {
                storage.setAutoBootEnabled(obj.getBoolean("autoRestartOnBoot"))
            }
            if (obj.has("forceRestartOnClose")) {
                storage.setForceRestartEnabled(obj.getBoolean("forceRestartOnClose"))
            }
            if (obj.has("watchdogEnabled")) {
                val enabled = obj.getBoolean("watchdogEnabled")
                storage.setWatchdogEnabled(enabled)
                // Apply runtime change immediately on the main thread
                if (context is MainActivity) {
                    context.runOnUiThread {
                        context.updateWatchdog(enabled)
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Toggle network watchdog at runtime.
     */
    @JavascriptInterface
    fun setWatchdogEnabled(enabled: Boolean): Boolean {
        return try {
            storage.setWatchdogEnabled(enabled)
            if (context is MainActivity) {
                context.runOnUiThread {
                    context.updateWatchdog(enabled)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Check if watchdog is currently enabled.
     */
    @JavascriptInterface
    fun isWatchdogEnabled(): Boolean {
        return storage.isWatchdogEnabled()
    }

    /**
     * Get the current server URL override (empty string if using default).
     */
    @JavascriptInterface
    fun getServerUrl(): String {
        return storage.getServerUrlOverride() ?: ""
    }

    /**
     * Set a custom server URL. Empty string to reset to default.
     * Auto-reloads the WebView after saving.
     */
    @JavascriptInterface
    fun setServerUrl(url: String): Boolean {
        return try {
            // Normalize: strip trailing slashes and known module paths
            val normalized = url.trim().trimEnd('/').removeSuffix("/player").removeSuffix("/m/login").removeSuffix("/m/dashboard").removeSuffix("/m").removeSuffix("/pair")
            storage.setServerUrlOverride(normalized)
            if (normalized.isNotBlank()) {
                // Determine which module we're running in and pick the right immediate target.
                val isAdminPackage = context.packageName.contains("admin", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("admin", ignoreCase = true)
                val currentUrl = webView?.url ?: ""
                // If the admin module was already on /m/dashboard, go back to dashboard after URL change instead of login
                val firstTargetUrl = if (isAdminPackage) {
                    if (currentUrl.contains("/m/dashboard") || (currentUrl.contains("/m") && !currentUrl.contains("/m/login"))) {
                        "$normalized/m/dashboard"
                    } else {
                        "$normalized/m/login"
                    }
                } else {
                    "$normalized/player"
                }

                // Immediate reload to the correct module so the URL change is felt right away.
                Handler(Looper.getMainLooper()).post {
                    val activity = context as? MainActivity
                    if (activity != null) {
                        activity.reloadFromBridge(firstTargetUrl)
                    } else if (webView != null) {
                        webView.loadUrl(firstTargetUrl)
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun wipeCache(): Boolean {
        return try {
            // The base files folder holds more than media: it is only searched when serving
            val dirs = getAllMediaCacheDirs(context) - context.filesDir
            for (dir in dirs) {
                if (dir.exists()) {
                    dir.listFiles()?.forEach { file ->
                        if (!file.isDirectory) file.delete()
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return "android"
    }

    @JavascriptInterface
    fun getDeviceType(): String {
        return "android"
    }

    @JavascriptInterface
    fun setOrientation(orientation: String): Boolean {
        return try {
            if (context is Activity) {
                context.runOnUiThread {
                    when {
                        orientation.equals("portrait", ignoreCase = true) -> {
                            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                        orientation.equals("landscape", ignoreCase = true) -> {
                            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        }
                        else -> {
                            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
