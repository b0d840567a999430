/*
 * Turns one battery broadcast into the app's reading, with unknown values as nulls or defaults.
 */
package com.quareto.battery_alarm.model.entity

import android.content.Intent
import android.os.BatteryManager

/** One reading of the battery, from the sticky ACTION_BATTERY_CHANGED intent. */
data class BatteryInfo(
    val batteryPct: Int?,
    val voltageText: String?,
    val temperatureText: String?,
    val isCharging: Boolean?,
    val isUsbCharge: Boolean?,
    val isAcCharge: Boolean?,
    val isWlCharge: Boolean?,
    val health: Int?,
) {
    /** The alarm's name for the percent. */
    val level: Int? get() = batteryPct

    companion object {
        /** A null intent (no battery reading yet) gives a reading with every value unknown. */
        fun from(intent: Intent?): BatteryInfo {
            if (intent == null) return BatteryInfo(null, null, null, null, null, null, null, null)
            // A -1 default marks a missing level, scale or status, and 0 means not plugged in, so
            // each missing extra yields null or false below.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            // The percent is scaled to 100, e.g. level 45 of scale 50 gives 90; the temperature
            // extra is in tenths of a degree, so 253 reads "25.3 °C". A full battery still counts
            // as charging. Missing voltage or temperature extras show as 0.
            return BatteryInfo(
                batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else null,
                voltageText = "${intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)} mV",
                temperatureText = "${intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f} °C",
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
                isUsbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB,
                isAcCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC,
                isWlCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS,
                health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN),
            )
        }
    }
}
