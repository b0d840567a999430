/*
 * Shows a toast and vibrates when the current battery level equals the minimum or the maximum
 * alarm setting; if both match, only the minimum branch runs.
 */
package unnamed

import android.widget.Toast
import com.quareto.battery_alarm.feature.thuan.StatusService

class MinMaxVibrateAction(val statusService: StatusService) {

    suspend operator fun invoke() {
        if (statusService.alarmRepository!!.alarmSettings.minLevel == statusService.alarmRepository!!.batteryStatus().level) {
            Toast.makeText(statusService.serviceContext, "Min Alarm", Toast.LENGTH_SHORT).show()
            // The argument is the vibration length in milliseconds.
            statusService.vibrator.vibrate(1000L)
        } else if (statusService.alarmRepository!!.alarmSettings.maxLevel == statusService.alarmRepository!!.batteryStatus().level) {
            Toast.makeText(statusService.serviceContext, "Max Alarm", Toast.LENGTH_SHORT).show()
            statusService.vibrator.vibrate(1000L)
        }
    }
}
