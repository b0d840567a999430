package unnamed

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * The stored settings. The screens read some of them under other names: the alarm switch is
 * `enabled`/`alarmEnabled`, the timer period `seconds`/`countdown`, the levels
 * `minLevel`/`minPercent` and `maxLevel`/`maxPercent`.
 */
data class SettingsState(
    val seconds: Int = 60,
    val enabled: Boolean = true,
    val vibrate: Boolean = true,
    val sound: Boolean = true,
    val minLevel: Int = 20,
    val maxLevel: Int = 80,
    val notificationEnabled: Boolean = true,
    val voiceEnabled: Boolean = false,
) {
    val alarmEnabled get() = enabled
    val vibrateEnabled get() = vibrate
    val soundEnabled get() = sound
    val countdown get() = seconds
    val minPercent get() = minLevel
    val maxPercent get() = maxLevel
}

typealias BatterySettingsRepository = BindingDelegate

/** The app's one settings store: a record in SharedPreferences that every screen and service shares. */
class BindingDelegate(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        SettingsState().let { d ->
            SettingsState(
                prefs.getInt("seconds", d.seconds), prefs.getBoolean("enabled", d.enabled),
                prefs.getBoolean("vibrate", d.vibrate), prefs.getBoolean("sound", d.sound),
                prefs.getInt("minLevel", d.minLevel), prefs.getInt("maxLevel", d.maxLevel),
                prefs.getBoolean("notificationEnabled", d.notificationEnabled),
                prefs.getBoolean("voiceEnabled", d.voiceEnabled),
            )
        }
    )

    val settingsFlow: StateFlow<SettingsState> get() = state

    /** The battery page's status switch: whether the battery notification service runs. */
    val toggleFlow: Flow<Boolean> get() = state.map { it.notificationEnabled }

    fun observeSettings(): Flow<SettingsState> = state

    fun getSetting(): Flow<SettingsState> = state

    @Synchronized
    fun updateSetting(settings: SettingsState) {
        prefs.edit()
            .putInt("seconds", settings.seconds).putBoolean("enabled", settings.enabled)
            .putBoolean("vibrate", settings.vibrate).putBoolean("sound", settings.sound)
            .putInt("minLevel", settings.minLevel).putInt("maxLevel", settings.maxLevel)
            .putBoolean("notificationEnabled", settings.notificationEnabled)
            .putBoolean("voiceEnabled", settings.voiceEnabled)
            .apply()
        state.value = settings
    }

    @Synchronized
    fun saveTimer(seconds: Int) = updateSetting(state.value.copy(seconds = seconds))

    @Synchronized
    fun saveMinPercent(percent: Int) = updateSetting(state.value.copy(minLevel = percent))

    @Synchronized
    fun saveMaxPercent(percent: Int) = updateSetting(state.value.copy(maxLevel = percent))
}
