/*
 * Runs the alarm checks every 10 seconds. When the countdown ends and alarms are on, it launches
 * the enabled vibrate and sound actions on the main dispatcher and restarts the service's timer.
 * Otherwise it cancels that timer.
 */
package unnamed

import android.os.CountDownTimer
import com.quareto.battery_alarm.feature.thuan.StatusService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every 10 seconds, while the alarm is on, runs the vibrate and sound checks
 * and restarts itself; otherwise cancels the service's timer.
 */
class StatusAlarmTimer(
    val statusService: StatusService
) : CountDownTimer(10_000, 1_000) {

    /**
     * The once-a-second ticks are ignored; only the end of the countdown acts.
     */
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        if (statusService.alarmRepository!!.alarmSettings.alarmEnabled) {
            if (statusService.alarmRepository!!.alarmSettings.vibrateEnabled) {
                GlobalScope.launch(Dispatchers.Main) {
                    MinMaxVibrateAction(statusService)()
                }
            }
            if (statusService.alarmRepository!!.alarmSettings.soundEnabled) {
                GlobalScope.launch(Dispatchers.Main) {
                    MinMaxSoundAction(statusService)()
                }
            }
            // The restart does not wait for the launched actions to finish.
            statusService.alarmTimer?.start()
        } else {
            statusService.alarmTimer?.cancel()
        }
    }
}
