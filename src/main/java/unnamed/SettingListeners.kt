package unnamed

import android.content.Intent
import android.widget.CompoundButton

/** Saves the changed settings and tells the running battery service to reload them. */
private fun SettingFragment.saveAndNotify(settings: SettingsState) {
    settingsState = settings
    settingsRepository.updateSetting(settings)
    requireContext().sendBroadcast(
        Intent("com.quareto.batteryalarm.settings-update-ind").setPackage(requireContext().packageName)
    )
}

class AlarmToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.settingsState.copy(enabled = isChecked))
}

class SoundToggleListener(private val fragment: SettingFragment, private val id: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.settingsState.copy(sound = isChecked))
}

class VoiceToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        fragment.saveAndNotify(fragment.settingsState.copy(voiceEnabled = isChecked))
}

/** On, the settings are saved and the service started; off, [SettingFragment.refreshServiceState] saves and stops it. */
class NotificationToggleListener(private val fragment: SettingFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        fragment.settingsState = fragment.settingsState.copy(notificationEnabled = isChecked)
        if (isChecked) {
            fragment.settingsRepository.updateSetting(fragment.settingsState)
            fragment.toggleService(true)
        } else {
            fragment.refreshServiceState()
        }
    }
}
