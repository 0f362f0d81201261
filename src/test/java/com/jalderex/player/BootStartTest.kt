/*
 * Checks the boot receiver by sending broadcasts and running the Robolectric main looper: a plain
 * boot completion starts MainActivity at once, a quick-boot action waits the saved launch delay,
 * and nothing starts once auto boot is off.
 */
package com.jalderex.player

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootStartTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun boot(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsPlayerAfterSavedDelayUnlessAutoBootIsOff() {
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        storage().setLaunchDelaySeconds(5)
        boot("android.intent.action.QUICKBOOT_POWERON")
        // Four of the five saved seconds must start nothing; the fifth second then releases the
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        storage().setAutoBootEnabled(false)
        boot("com.htc.intent.action.QUICKBOOT_POWERON")
        // Ten seconds is longer than the saved five-second delay, so the null shows the start was
        // skipped rather than still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
