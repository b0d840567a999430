/*
 * Provides a main-thread ticker that fires once a second and a holder for the NotificationManager
 * system service.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Runs [onTick] on the main thread once a second, from [start] until [stop]. */
class UpdateTicker(private val onTick: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            // Reposts itself after each run, so two ticks are one second plus onTick's own running
            // time apart.
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        // Removing the pending tick first keeps a repeated start from running two chains at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() = handler.removeCallbacks(tick)
}

class NotificationHelper(context: Context) {
    val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}
