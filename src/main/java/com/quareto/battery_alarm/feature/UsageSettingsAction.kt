/*
 * Callback that opens the system usage access settings screen from the given activity.
 */
package com.quareto.battery_alarm.feature

import android.content.Intent
import android.provider.Settings

class UsageSettingsAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }
}
