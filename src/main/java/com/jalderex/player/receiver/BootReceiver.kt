/*
 * Starts MainActivity after the device boots, but only when auto-boot is enabled in ScreenStorage.
 * It reacts to the standard boot-completed action and two quick-boot power-on actions. It then
 * reads a launch delay from storage. It either launches at once, or posts the launch to the main
 * looper and holds the broadcast open with goAsync until the delay ends.
 */
package com.jalderex.player.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalderex.player.MainActivity

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        android.util.Log.d("BootReceiver", "Received broadcast action: $action")
        // Any other action is only logged and ignored.
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON") {
            val storage = com.jalderex.player.data.ScreenStorage(context)
            if (!storage.isAutoBootEnabled()) {
                android.util.Log.d("BootReceiver", "Auto-boot on restart is disabled in preferences. Skipping launch.")
                return
            }
            // The delay is in seconds; for example, 15 becomes 15000 ms in the postDelayed call
            // below.
            val delaySeconds = storage.getLaunchDelaySeconds()
            val launchTask = Runnable {
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required because a receiver's context is not an activity;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                context.startActivity(launchIntent)
                android.util.Log.d("BootReceiver", "Launched MainActivity on system boot (delay was ${delaySeconds}s).")
            }

            // Zero or a negative delay launches synchronously inside onReceive.
            if (delaySeconds > 0) {
                android.util.Log.d("BootReceiver", "Scheduling player launch with $delaySeconds seconds delay...")
                // The broadcast is held open until the launch, so the process is not dropped before it
                val pendingResult = goAsync()
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ launchTask.run(); pendingResult.finish() }, delaySeconds * 1000L)
            } else {
                launchTask.run()
            }
        }
    }
}
