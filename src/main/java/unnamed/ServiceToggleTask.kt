/*
 * Extension on SettingFragment for the service switch. After a 500 ms wait in lifecycleScope,
 * turning it on asks for permissions through permissionLauncher, whose callback starts
 * BatteryStatusService. Below API 28 it starts the service directly. Turning it off sends the stop
 * action.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.lifecycle.lifecycleScope
import com.quareto.battery_alarm.data.service.BatteryStatusService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun SettingFragment.toggleService(isChecked: Boolean) {
  lifecycleScope.launch {
    delay(500)

    if (isChecked) {
      when {
        // API 33 and up request both permissions, and the launcher callback starts the service
        // only when none is denied.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
          permissionLauncher.launch(
            arrayOf(
              Manifest.permission.POST_NOTIFICATIONS,
              Manifest.permission.FOREGROUND_SERVICE
            )
          )
        }

        // API 28 through 32 request only FOREGROUND_SERVICE.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
          permissionLauncher.launch(
            arrayOf(Manifest.permission.FOREGROUND_SERVICE)
          )
        }

        else -> {
          // No permission request is made on this path, so the running-service check happens here
          // instead of in the launcher callback.
          if (!isServiceRunning(this@toggleService)) {
            requireContext().startForegroundService(
              Intent(
                requireActivity(),
                BatteryStatusService::class.java
              ).apply {
                action = "in-house-start-action"
              }
            )
          }
        }
      }
    } else {
      // Uses startService with the stop action, so the stop request is delivered to
      // BatteryStatusService as an intent.
      requireContext().startService(
        Intent(
          requireContext(),
          BatteryStatusService::class.java
        ).apply {
          action = "in-house-stop-action"
        }
      )
    }
  }
}
