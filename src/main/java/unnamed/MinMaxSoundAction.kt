package unnamed

import android.media.MediaPlayer
import com.quareto.battery_alarm.feature.thuan.StatusService
import com.quareto.batteryhealth.R

class MinMaxSoundAction(val statusService: StatusService) {

    suspend operator fun invoke() {
        // Both thresholds play the same sound, and each player is released when it ends. A null
        // level matches neither branch.
        if (statusService.alarmRepository!!.alarmSettings.minLevel == statusService.alarmRepository!!.batteryStatus().level) {
            MediaPlayer.create(statusService.serviceContext, R.raw.sound_1).apply { setOnCompletionListener { it.release() } }.start()
        } else if (statusService.alarmRepository!!.alarmSettings.maxLevel == statusService.alarmRepository!!.batteryStatus().level) {
            MediaPlayer.create(statusService.serviceContext, R.raw.sound_1).apply { setOnCompletionListener { it.release() } }.start()
        }
    }
}
