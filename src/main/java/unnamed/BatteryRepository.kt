/*
 * Exposes battery readings as a cold flow: each collection registers its own receiver, sends the
 * sticky reading first, then every broadcast, and unregisters when collection ends. Separately, it
 * works out the battery's full capacity from two BatteryManager properties.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.quareto.battery_alarm.model.entity.BatteryInfo
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The battery readings: the sticky ACTION_BATTERY_CHANGED intent first, then every change. */
class BatteryRepository(private val context: Context) {
    val batteryInfo: Flow<BatteryInfo> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // trySend doesn't suspend; if the flow's buffer is full, the reading is dropped.
                trySend(BatteryInfo.from(intent))
            }
        }
        // Registering returns the current sticky intent or null; a null becomes a reading with all
        // values unknown.
        val sticky = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        trySend(BatteryInfo.from(sticky))
        // Keeps the flow open until the collector cancels, then unregisters the receiver.
        awaitClose { context.unregisterReceiver(receiver) }
    }

    fun observeBatteryInfo(): Flow<BatteryInfo> = batteryInfo
}

/** The battery's full capacity in mAh, from the charge counter and the percent that it holds. */
object BatteryCapacityReader {
    fun read(context: Context): Long {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val chargeCounter = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        val capacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A zero or negative property means the value isn't available, and the result is then 0.
        if (chargeCounter <= 0 || capacity <= 0) return 0
        // The counter is in µAh; e.g. 2,000,000 at 50 % gives 2,000,000 × 100 / 50 / 1000 = 4000
        // mAh. Long math keeps the × 100 from overflowing.
        return chargeCounter.toLong() * 100 / capacity / 1000
    }
}
