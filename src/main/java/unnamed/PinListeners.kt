/*
 * Click and check listeners for the battery page: one reveals the time-choice panel and wires each
 * option to set the timer, and the other saves the status switch and starts or stops the battery
 * service.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import androidx.core.view.children
import com.quareto.battery_alarm.data.service.BatteryStatusService

/** Opens the choose-time panel; the option tapped (its tag holds the seconds) becomes the timer. */
class ChooseTimeClickListener(
    private val fragment: BatteryPinFragment,
    private val binding: PinFragmentBinding,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val onChoice = BatteryPinFragment.PercentChangeListener(binding, fragment)
        // Each option's tag must be a String holding a whole number, such as "60"; any other tag
        // makes toInt throw when it is tapped.
        binding.layoutChooseTime.children.forEach { option ->
            option.setOnClickListener { onChoice((it.tag as String).toInt()) }
        }
        binding.layoutChooseTime.visibility = View.VISIBLE
    }
}

/** The status switch: saves the toggle and starts or stops the battery service. */
class ToggleCheckedListener(private val fragment: BatteryPinFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val repository = fragment.repository
        // Copies the store's current record, so only notificationEnabled changes and every other
        // field keeps its saved value.
        repository.updateSetting(repository.settingsFlow.value.copy(notificationEnabled = isChecked))
        val context = fragment.requireContext()
        val intent = Intent(context, BatteryStatusService::class.java)
        if (isChecked) {
            // Starting goes through startForegroundService; stopping only delivers the stop action
            // to the running service.
            context.startForegroundService(intent.setAction("in-house-start-action"))
        } else {
            context.startService(intent.setAction("in-house-stop-action"))
        }
    }
}
