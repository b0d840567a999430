/*
 * Keeps one settings record in SharedPreferences that every screen and service reads.
 * BatterySettingsRepository loads it once into a StateFlow and writes every change to both.
 * saveAndNotify adds a broadcast limited to this package so the running battery service reloads.
 * AlarmRepository converts the record into the demo screen's AlarmSettings and back, keeping the
 * fields that view lacks.
 */
package unnamed

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import com.quareto.battery_alarm.model.entity.BatteryInfo

/**
 * The stored settings. The screens read some of them under other names: the alarm switch is
 * `enabled`/`alarmEnabled`, the timer period `seconds`/`countdown`, the levels
 * `minLevel`/`minPercent` and `maxLevel`/`maxPercent`. `time` is the demo screen's Time box
 * (0 = off), kept apart from the timer period `seconds`, which must never be 0. The Voice switches
 * write `voiceEnabled`; the alarm timers read it as `vibrate`/`vibrateEnabled`.
 */
data class SettingsState(
    val seconds: Int = 60,
    val enabled: Boolean = true,
    val sound: Boolean = true,
    val minLevel: Int = 20,
    val maxLevel: Int = 80,
    val notificationEnabled: Boolean = true,
    val voiceEnabled: Boolean = true,
    val time: Long = 0,
) {
    /**
     * Read-only aliases over the stored fields; none of them is stored on its own.
     */
    val alarmEnabled get() = enabled
    val vibrate get() = voiceEnabled
    val vibrateEnabled get() = vibrate
    val soundEnabled get() = sound
    val countdown get() = seconds
    val minPercent get() = minLevel
    val maxPercent get() = maxLevel
}

/** The app's one settings store: a record in SharedPreferences that every screen and service shares. */
class BatterySettingsRepository(context: Context) {
    private val app = context.applicationContext
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Each field falls back to SettingsState's default when its key is absent, so a fresh install
     * starts at 60 s, levels 20 and 80, every switch on and time 0.
     */
    private val state = MutableStateFlow(
        SettingsState().let { d ->
            SettingsState(
                prefs.getInt("seconds", d.seconds), prefs.getBoolean("enabled", d.enabled),
                prefs.getBoolean("sound", d.sound),
                prefs.getInt("minLevel", d.minLevel), prefs.getInt("maxLevel", d.maxLevel),
                prefs.getBoolean("notificationEnabled", d.notificationEnabled),
                prefs.getBoolean("voiceEnabled", d.voiceEnabled), prefs.getLong("time", d.time),
            )
        }
    )

    /**
     * settingsFlow, observeSettings and getSetting all return this same state, so every observer
     * sees one record.
     */
    val settingsFlow: StateFlow<SettingsState> get() = state

    /** The battery page's status switch: whether the battery notification service runs. */
    val toggleFlow: Flow<Boolean> get() = state.map { it.notificationEnabled }

    fun observeSettings(): Flow<SettingsState> = state

    fun getSetting(): Flow<SettingsState> = state

    /**
     * Synchronized so the preference write and the state update form one step with respect to
     * other saves; the save helpers below hold the same lock.
     */
    @Synchronized
    fun updateSetting(settings: SettingsState) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit()
            .putInt("seconds", settings.seconds).putBoolean("enabled", settings.enabled)
            .putBoolean("sound", settings.sound)
            .putInt("minLevel", settings.minLevel).putInt("maxLevel", settings.maxLevel)
            .putBoolean("notificationEnabled", settings.notificationEnabled)
            .putBoolean("voiceEnabled", settings.voiceEnabled).putLong("time", settings.time)
            .apply()
        // StateFlow emits nothing when the new record equals the current one.
        state.value = settings
    }

    /** The battery page's saves: after each, the running battery service reloads its settings. */
    @Synchronized
    fun saveTimer(seconds: Int) = saveAndNotify(state.value.copy(seconds = seconds))

    /**
     * Reads state.value and saves it under one lock, so concurrent saves of different fields
     * cannot lose each other's change.
     */
    @Synchronized
    fun saveMinPercent(percent: Int) = saveAndNotify(state.value.copy(minLevel = percent))

    @Synchronized
    fun saveMaxPercent(percent: Int) = saveAndNotify(state.value.copy(maxLevel = percent))

    /** Saves [settings], then tells the running battery service to reload them. */
    fun saveAndNotify(settings: SettingsState) {
        updateSetting(settings)
        // Sent after updateSetting returns and outside the lock, so a thread that holds the
        // store's monitor delays both the write and the broadcast; setPackage keeps the broadcast
        // inside the app.
        app.sendBroadcast(Intent("com.quareto.batteryalarm.settings-update-ind").setPackage(app.packageName))
    }
}

/** The demo screen's view of the stored settings; its sliders take Float levels. */
data class AlarmSettings(
    val notification: Boolean, val alarm: Boolean, val sound: Boolean, val voice: Boolean,
    val time: Long, val minLevel: Float, val maxLevel: Float,
)

/** The demo screen and its service read and write the one [BatterySettingsRepository] store through this. */
class AlarmRepository(private val store: BatterySettingsRepository, private val batteries: BatteryRepository) {
    val alarmSettings: SettingsState get() = store.settingsFlow.value

    /**
     * Turns the levels into Float for the sliders, so 33 becomes 33.0f.
     */
    fun settingsFlow(): Flow<AlarmSettings> = store.settingsFlow.map {
        AlarmSettings(it.notificationEnabled, it.enabled, it.sound, it.voiceEnabled, it.time, it.minLevel.toFloat(), it.maxLevel.toFloat())
    }

    /**
     * Starts from the current record, so seconds, which AlarmSettings lacks, is kept; toInt
     * truncates, so a slider value of 33.9f saves 33.
     */
    fun saveSettings(s: AlarmSettings) = store.updateSetting(
        alarmSettings.copy(
            notificationEnabled = s.notification, enabled = s.alarm, sound = s.sound, voiceEnabled = s.voice,
            time = s.time, minLevel = s.minLevel.toInt(), maxLevel = s.maxLevel.toInt(),
        )
    )

    /**
     * Suspends until the battery flow emits its first reading.
     */
    suspend fun batteryStatus(): BatteryInfo = batteries.batteryInfo.first()
}
