/*
 * Helpers shared by the Robolectric tests. They poll the main looper for a value, post a sticky
 * battery reading and reach the application's settings store.
 */
package unnamed

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [get] gives a value (5 s at most). */
inline fun <T : Any> awaitMain(get: () -> T?): T {
    // Each of up to 500 rounds runs the pending main-looper tasks, then sleeps 10 ms so other
    // threads can progress; 500 × 10 ms gives the 5 s.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no value in 5 s")
}

/** The battery reading that Android keeps sticky: [level] %, 4012 mV and GOOD health. */
fun sendBattery(level: Int) = org.robolectric.RuntimeEnvironment.getApplication().sendStickyBroadcast(
    android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
        .putExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 4012)
        .putExtra(android.os.BatteryManager.EXTRA_HEALTH, android.os.BatteryManager.BATTERY_HEALTH_GOOD)
)

/**
 * The cast throws unless the Robolectric application is a BaseApplication.
 */
fun settingsStore() = (org.robolectric.RuntimeEnvironment.getApplication() as BaseApplication).settingsStore
