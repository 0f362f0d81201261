/*
 * Exposes player settings and upkeep actions to JavaScript in a WebView. Values are persisted
 * through a lazily created ScreenStorage. saveSettings keeps the raw JSON and copies two boolean
 * keys into separate flags. setServerUrl normalizes and stores the URL, then reloads the WebView
 * on the main thread if one was given. Methods that write return false on an exception rather than
 * throwing into the page.
 */
package com.jalderex.player.ui.screens

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jalderex.player.data.ScreenStorage
import java.io.File
import org.json.JSONObject

class AndroidSettingsBridge(private val context: Context, private val webView: WebView? = null) {
    private val storage by lazy { ScreenStorage(context) }

    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun getDeviceType(): String = "android"

    @JavascriptInterface
    fun getSettings(): String {
        // Returns "{}" when nothing is stored, so the page always gets a parseable object.
        return storage.getPlayerSettingsJson() ?: "{}"
    }

    @JavascriptInterface
    fun saveSettings(settingsJson: String): Boolean {
        return try {
            // The raw string is stored before parsing, so malformed JSON is still saved even
            // though JSONObject then throws and false is returned.
            storage.savePlayerSettingsJson(settingsJson)
            val json = JSONObject(settingsJson)
            // Absent keys leave the stored flag unchanged; a non-boolean value makes getBoolean
            // throw, giving false.
            if (json.has("autoRestartOnBoot")) {
                storage.setAutoBootEnabled(json.getBoolean("autoRestartOnBoot"))
            }
            if (json.has("forceRestartOnClose")) {
                storage.setForceRestartEnabled(json.getBoolean("forceRestartOnClose"))
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getServerUrl(): String {
        return storage.getServerUrlOverride() ?: ""
    }

    @JavascriptInterface
    fun setServerUrl(url: String): Boolean {
        return try {
            val trimmed = url.trim().trimEnd('/')
            storage.setServerUrlOverride(trimmed)
            // A blank URL is still stored but triggers no reload.
            if (webView != null && trimmed.isNotBlank()) {
                // JavascriptInterface calls arrive off the main thread, and WebView must be driven
                // from the main thread.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    val target = if (trimmed.endsWith("/player") || trimmed.endsWith("/m")) {
                        trimmed
                    } else {
                        "$trimmed/player"
                    }
                    webView.loadUrl(target)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun wipeCache(): Boolean {
        return try {
            // listOfNotNull drops the external directory when getExternalFilesDir returns null.
            val dirs = listOfNotNull(
                context.getExternalFilesDir("media_cache"),
                File(context.filesDir, "media_cache"),
                File(context.filesDir, "offline-media")
            )
            dirs.forEach { dir ->
                if (dir.exists()) {
                    // Only direct entries are deleted; File.delete does not recurse, and failed
                    // deletes still yield true.
                    dir.listFiles()?.forEach { it.delete() }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
