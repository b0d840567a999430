/*
 * Listeners for the demo screen's checkboxes and sliders. Each one copies the activity's current
 * settings with one field changed, then passes them on through the shared change helper.
 */
package unnamed

import android.widget.CompoundButton
import com.google.android.material.slider.Slider
import com.quareto.battery_alarm.feature.thuan.DemoActivity

/** Changes the demo's settings, then saves and broadcasts them. */
private fun DemoActivity.change(edit: AlarmSettings.() -> AlarmSettings) {
    // The new settings are stored before the update is sent, so the update carries the changed
    // value.
    settings = settings.edit()
    sendSettingsUpdate()
}

class AlarmCheckListener(private val activity: DemoActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * Only the alarm flag changes; every other setting is copied unchanged.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = activity.change { copy(alarm = isChecked) }
}

/** Ticked, the time is [time]; cleared, 0. */
class TimeCheckListener(private val activity: DemoActivity, private val time: Long) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        activity.change { copy(time = if (isChecked) this@TimeCheckListener.time else 0) }
}

class NotiCheckListener(private val activity: DemoActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = activity.change { copy(notification = isChecked) }
}

class SoundCheckListener(private val activity: DemoActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = activity.change { copy(sound = isChecked) }
}

class VoiceCheckListener(private val activity: DemoActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = activity.change { copy(voice = isChecked) }
}

class MinSliderListener(private val activity: DemoActivity) : Slider.OnChangeListener {
    /**
     * fromUser is ignored, so a value set from code is saved and sent just like a drag.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) = activity.change { copy(minLevel = value) }
}

class MaxSliderListener(private val activity: DemoActivity) : Slider.OnChangeListener {
    /**
     * No check keeps the maximum above the minimum; each slider's value is stored as it is.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) = activity.change { copy(maxLevel = value) }
}
