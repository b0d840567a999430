/*
 * Counts down in one-second ticks and publishes the remaining whole seconds to the service. When
 * the countdown finishes and the service's settings are enabled, it compares the battery
 * percentage with the configured minimum and maximum levels. On a match it shows a toast and
 * vibrates, plays a sound, or both, as the flags allow, on the main thread. It then starts the
 * service's countDownTimer again.
 */
package unnamed

import android.media.MediaPlayer
import android.os.CountDownTimer
import android.widget.Toast
import com.quareto.battery_alarm.data.service.BatteryStatusService
import com.quareto.batteryhealth.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlarmCountdownTimer(millisInFuture: Long, val service: BatteryStatusService) : CountDownTimer(millisInFuture, 1000) {
    override fun onFinish() {
        Logger.log("jdoe123 ${service.settings}")
        Logger.log("jdoe123 ${service.batteryInfo}")
        // Null settings count as disabled, so there are no alerts and no restart, and the cycle
        // ends.
        if (service.settings?.enabled == true) {
            if (service.settings?.vibrate == true) {
                GlobalScope.launch(Dispatchers.Main) {
                    // This is exact equality, so with minLevel 20 the alarm fires at 20 but not at
                    // 19. If minLevel equals maxLevel, only the min branch runs.
                    if (service.settings?.minLevel == service.batteryInfo?.batteryPct) {
                        Toast.makeText(service.applicationContext, "Min Alarm", Toast.LENGTH_SHORT)
                            .show()
                        service.vibrator?.vibrate(1000)
                    } else if (service.settings?.maxLevel == service.batteryInfo?.batteryPct) {
                        Toast.makeText(service.applicationContext, "Max Alarm", Toast.LENGTH_SHORT)
                            .show()
                        service.vibrator?.vibrate(1000)
                    }
                }
            }
            if (service.settings?.sound == true) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Each player is released when its sound ends.
                    if (service.settings?.minLevel == service.batteryInfo?.batteryPct) {
                        MediaPlayer.create(service.applicationContext, R.raw.sound_1).apply { setOnCompletionListener { it.release() } }.start()
                    } else if (service.settings?.maxLevel == service.batteryInfo?.batteryPct) {
                        MediaPlayer.create(service.applicationContext, R.raw.sound_1).apply { setOnCompletionListener { it.release() } }.start()
                    }
                }
            }

            // The launched coroutines run later, so the restart can happen before the alerts play.
            service.countDownTimer?.start()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 4999 ms gives 4.
        service.countdown = (millisUntilFinished / 1000).toInt()
    }
}
