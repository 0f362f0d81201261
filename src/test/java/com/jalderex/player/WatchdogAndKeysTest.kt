/*
 * Runs the player under Robolectric and checks two behaviours through Android shadows. The first
 * test covers the watchdog: a 60 s repeating alarm aimed at MainActivity, a one-shot alarm set
 * when the activity stops, and the back key being blocked until updateWatchdog(false) is called.
 * The second test sends remote-control keys and checks which script the page view receives.
 */
package com.jalderex.player

import android.app.AlarmManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogAndKeysTest {

    @Test
    fun watchdogRelaunchesPlayerBlocksBackAndTurnsOff() {
        // The flag is set before launch because the assertions right after launchPlayer expect the
        // alarm to exist already.
        storage().isWatchdogEnabled = true
        val controller = launchPlayer()
        val activity = controller.get()
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // single() fails if launch scheduled no alarm or more than one.
        val repeating = alarms.scheduledAlarms.single()
        assertEquals(60_000L, repeating.intervalMs)
        assertEquals(MainActivity::class.java.name, shadowOf(repeating.operation).savedIntent.component!!.className)

        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // The window runs from before the stop to after it, shifted by 2000 ms, so stopping
        // between t=1000 and t=1005 accepts trigger times from 3000 to 3005.
        val stoppedAt = System.currentTimeMillis()
        controller.pause().stop()
        // The relaunch alarm is the one with no repeat interval.
        val relaunch = alarms.scheduledAlarms.single { it.intervalMs == 0L }
        assertTrue(relaunch.triggerAtMs in stoppedAt + 2_000L..System.currentTimeMillis() + 2_000L)

        // Turning the watchdog off must remove the repeating alarm and let back finish the
        // activity.
        activity.updateWatchdog(false)
        assertTrue(alarms.scheduledAlarms.none { it.intervalMs == 60_000L })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteKeysRunTheirPageScripts() {
        val activity = launchPlayer().get()
        val page = shadowOf(activity.pageView)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(page.lastEvaluatedJavascript.contains("openSettingsModal()"))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(page.lastEvaluatedJavascript.contains("el.click()"))

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(page.lastEvaluatedJavascript.contains("closeSettingsModal()"))
        // canGoBack is set before "false" is delivered to the pending script callback, so the
        // activity should call goBack exactly once and stay open.
        page.setCanGoBack(true)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
