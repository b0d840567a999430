/*
 * Check listeners for the settings page. Each one builds its change on the store's current record,
 * keeps the result as the page's settingsState and saves it. The notification switch also starts
 * or stops the battery service.
 */
package unnamed

import android.widget.CompoundButton

/** The store's current record: each change starts from it, not from the page's copy. */
private val SettingFragment.current get() = settingsRepository.settingsFlow.value

/** Keeps the changed settings as the page's, saves them and tells the running battery service to reload them. */
private fun SettingFragment.saveAndNotify(settings: SettingsState) {
    settingsState = settings
    // Delegates to the repository, which writes the record and then broadcasts the update.
    settingsRepository.saveAndNotify(settings)
}

/**
 * The alarm switch: changes only enabled.
 */
class AlarmToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.current.copy(enabled = isChecked))
}

/**
 * The sound switch: changes only sound.
 */
class SoundToggleListener(private val fragment: SettingFragment, private val id: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.current.copy(sound = isChecked))
}

/**
 * The voice switch writes voiceEnabled, which the alarm timers read as vibrate.
 */
class VoiceToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.current.copy(voiceEnabled = isChecked))
}

/** On, the settings are saved and the service started; off, [SettingFragment.refreshServiceState] saves and stops it. */
class NotificationToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Set before either branch runs, so the on branch saves this exact record.
        fragment.settingsState = fragment.current.copy(notificationEnabled = isChecked)
        if (isChecked) {
            // updateSetting sends no update broadcast; the service is started here instead of
            // being told to reload.
            fragment.settingsRepository.updateSetting(fragment.settingsState)
            fragment.toggleService(true)
        } else {
            fragment.refreshServiceState()
        }
    }
}
