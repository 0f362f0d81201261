/*
 * Turns off remote debugging of WebView contents for the whole process at startup, ignoring any
 * failure.
 */
package com.jalderex.player

import android.app.Application
import android.webkit.WebView

class SignageApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Disable WebView debugging
        try {
            WebView.setWebContentsDebuggingEnabled(false)
        } catch (_: Throwable) {
        }
    }
}
