/*
 * Starts BatteryStatusService with its start action as a foreground service once the device
 * finishes booting; it ignores a null context or intent and any other action.
 */
package com.quareto.battery_alarm.data.service

import android.content.Context
import android.content.Intent

import unnamed.BaseReceiver

class BootReceiver: BaseReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (context == null) return
        if (intent == null) return

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                val i = Intent(context, BatteryStatusService::class.java).setAction("in-house-start-action")
                context.startForegroundService(i)
            }
        }
    }

}
