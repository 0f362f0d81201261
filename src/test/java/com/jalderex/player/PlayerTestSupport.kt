package com.jalderex.player

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.data.ScreenStorage
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity as the launcher starts it. */
fun launchPlayer(): ActivityController<MainActivity> {
    // AndroidX keeps its view model factory, with the Application of the test that made it, in a
    // static: each test has an Application of its own
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(
        MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup()
}

/** The full-screen WebView that MainActivity shows. */
val MainActivity.pageView: WebView
    get() = window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun storage() = ScreenStorage(RuntimeEnvironment.getApplication())

/** Runs the main looper (its clock follows) until [condition] holds, failing after [seconds]. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("condition not met in ${seconds}s", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}
