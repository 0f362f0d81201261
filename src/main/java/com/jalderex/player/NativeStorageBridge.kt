package com.jalderex.player

import android.webkit.JavascriptInterface
import com.jalderex.player.data.ScreenStorage

/**
 * Native storage bridge for the bundled player page: what the page reads from native storage.
 */
class NativeStorageBridge(private val activity: MainActivity) {
    private val storage: ScreenStorage by lazy { ScreenStorage(activity) }

    /** The cached playlist JSON, or an empty string when none is saved. */
    @JavascriptInterface
    fun getPlaylistJson(): String {
        return storage.getPlaylistJson() ?: ""
    }
}
