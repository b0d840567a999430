/*
 * Shows the device's battery status and alarm settings on one screen and keeps both up to date.
 * onResume registers a receiver that only this app can reach, then sends a broadcast asking for
 * the latest status. The receiver fills the voltage, health, capacity, percent, wave and countdown
 * views from each intent until onPause unregisters it. setupViews asks for notification and
 * foreground-service permissions and starts the battery service once they are granted. It also
 * loads the countdown, toggle and min/max percent from the repository and saves any change through
 * the view model on IO.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBinding
import com.quareto.batteryhealth.R
import com.quareto.battery_alarm.data.service.BatteryStatusService
import com.quareto.battery_alarm.feature.pin.PinViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BatteryPinFragment : ViewModelFragment<PinViewModel, ViewBinding>(PinViewModel::class) {

    @Inject
    lateinit var repository: BatterySettingsRepository

    /**
     * Casts the base binding to PinFragmentBinding. The cast holds only because inflateBinding
     * returns that type; returning any other binding would throw ClassCastException on first
     * access.
     */
    private val pinBinding get() = super.binding as PinFragmentBinding

    /**
     * Must stay a property initializer, because registerForActivityResult has to be called before
     * the fragment is created. The result maps each permission to whether it was granted. The
     * service is started only when no entry is false, so an empty map also passes.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val rejectedList = result.values.filter { !it }

        if (rejectedList.isEmpty()) {
            ensureBatteryServiceRunning(this)
        }
    }

    /**
     * One receiver instance is reused for every onResume/onPause register and unregister pair.
     */
    private val batteryReceiver = BatteryStatusReceiver()

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ViewBinding {
        return PinFragmentBinding.inflate(inflater, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so both calls must stay in matching lifecycle
        // callbacks.
        requireActivity().unregisterReceiver(batteryReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Collapses the time-selection panel on every resume, but only if it is currently visible.
        hideHealthPanel()

        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver, which
        // matches the package-scoped request sent just below.
        ContextCompat.registerReceiver(
            requireActivity(),
            batteryReceiver,
            IntentFilter("in-house-battery-filter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Request the latest battery status
        requireActivity().sendBroadcast(
            Intent()
                .setPackage(requireContext().packageName)
                .setAction("in-house-battery-action")
        )
    }

    override fun setupViews() {
        with(pinBinding) {
            // The when has no else branch. Below API 28 no permission request is made, so the
            // launcher callback never runs and the service is not started from this screen.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.FOREGROUND_SERVICE
                        )
                    )
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.FOREGROUND_SERVICE
                        )
                    )
                }
            }

            tvTimeCount.let { tvCount ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // Uses only the first settings snapshot, so later changes to the stored
                    // settings do not repaint this label. Disabled settings turn the text red. The
                    // click listener is attached only after the load, so taps before that do
                    // nothing.
                    repository.settingsFlow.first().let { settings ->
                        tvCount.text = formatCountdown(settings.countdown)

                        if (!settings.enabled) {
                            tvCount.setTextColor(
                                tvCount.resources.getColor(R.color.red, null)
                            )
                        }
                    }

                    tvCount.setOnClickListener(
                        ChooseTimeClickListener(this@BatteryPinFragment, this@with)
                    )
                }
            }

            switchBatteryStatus.let { toggle ->
                lifecycleScope.launch {
                    // isChecked is set before the listener is attached, so showing the stored
                    // value does not trigger the listener.
                    toggle.isChecked = repository.toggleFlow.first()

                    toggle.setOnCheckedChangeListener(
                        ToggleCheckedListener(this@BatteryPinFragment)
                    )
                }
            }

            lytMaxAlarm.let { lytMax ->
                lifecycleScope.launch {
                    // Label and progress come from the same snapshot; a stored 80 shows "80%" with
                    // progress 80. The change listener below is attached straight away,
                    // independent of this load.
                    val initMaxPercent = repository.settingsFlow.first().maxPercent
                    lytMax.setPercent("$initMaxPercent%")
                    lytMax.setProgress(initMaxPercent)
                }

                lytMax.setOnPercentChangeValue { percent ->
                    viewModel.let { viewModel ->
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            // The save runs in viewModelScope rather than the view's scope, so it
                            // is not cancelled when this view is destroyed.
                            viewModel.saveMaxPercent(percent)
                        }
                    }
                }
            }

            lytMinAlarm.let { lytMin ->
                lifecycleScope.launch {
                    val initMinPercent = repository.settingsFlow.first().minPercent
                    lytMin.setPercent("$initMinPercent%")
                    lytMin.setProgress(initMinPercent)
                }

                lytMin.setOnPercentChangeValue { percent ->
                    viewModel.let { viewModel ->
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            viewModel.saveMinPercent(percent)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.batteryInfo.let { batteryInfoFlow ->
            viewLifecycleOwner.lifecycleScope.launch {
                // repeatOnLifecycle cancels collection when the view drops below STARTED and
                // restarts it on the next start. Only the voltage comes from the emitted info, and
                // a null info clears it. Health and percent are read from the hosting activity's
                // launch intent.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    batteryInfoFlow.collect { info ->
                        pinBinding.tvVoltage.text = info?.voltageText

                        pinBinding.tvHealthStatus.let { healthView ->
                            healthView.text = healthStatusText(
                                this@BatteryPinFragment,
                                requireActivity().intent.getIntExtra(
                                    BatteryManager.EXTRA_HEALTH,
                                    BatteryManager.BATTERY_HEALTH_UNKNOWN
                                )
                            )
                        }

                        // Read battery capacity (mAh)
                        pinBinding.tvTotalCapacity.text =
                            "Battery Capacity: " + BatteryCapacityReader.read(requireActivity()) + "mAh"

                        // A missing "percentage" extra shows as 0.
                        val percent = requireActivity().intent.getIntExtra(
                            "percentage",
                            0
                        )

                        pinBinding.tvPercent.text = "$percent"
                    }
                }
            }
        }
    }

    private fun hideHealthPanel() {
        pinBinding.layoutChooseTime.let { chooseTimeLayout ->
            if (chooseTimeLayout.visibility == View.VISIBLE) {
                // Scales Y from full height to zero over 200 ms with the default pivot at the
                // top-left, so the panel shrinks toward its top edge. Setting it INVISIBLE at the
                // end keeps its layout space.
                ScaleAnimation(
                    1f, 1f, //Start and end values for the X axis scaling
                    1f, 0f, //Start and end values for the Y axis scaling
                ).apply {
                    duration = 200
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) { }

                        override fun onAnimationRepeat(animation: Animation) { }

                        override fun onAnimationEnd(animation: Animation) {
                            chooseTimeLayout.visibility = View.INVISIBLE
                        }
                    })
                }.let {
                    chooseTimeLayout.startAnimation(it)
                }
            }
        }
    }

    /**
     * Implements the function type (Any?) -> Unit, so it can be passed wherever such a callback is
     * expected. The argument is cast to Number, so null or a non-number throws. The value is
     * treated as seconds: it is shown as a countdown, the panel is collapsed, and the timer is
     * saved on IO.
     */
    class PercentChangeListener(
        private val binding: PinFragmentBinding,
        private val fragment: BatteryPinFragment,
    ): (Any?) -> Unit {

        override fun invoke(o: Any?) {
            val seconds = (o as Number).toInt()

            binding.tvTimeCount.let { timeView ->
                timeView.text = formatCountdown(seconds)
            }

            fragment.hideHealthPanel()

            fragment.viewModel.let { viewModel ->
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.saveTimer(seconds)
                }
            }
        }
    }

    /**
     * Declared inner so it can reach the fragment's binding and resources. Each broadcast replaces
     * every status view, using defaults when an extra is missing.
     */
    inner class BatteryStatusReceiver: BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context?, intent: Intent) {
            this@BatteryPinFragment.pinBinding.let { binding ->
                binding.tvVoltage.text = intent.getStringExtra("voltage")

                intent.getIntExtra(
                    BatteryManager.EXTRA_HEALTH,
                    BatteryManager.BATTERY_HEALTH_UNKNOWN
                ).let { health ->
                    binding.tvHealthStatus.text = healthStatusText(fragment = this@BatteryPinFragment, health)

                    // Read battery capacity (mAh)
                    binding.tvTotalCapacity.text =
                        "Battery Capacity: " + BatteryCapacityReader.read(this@BatteryPinFragment.requireActivity()) + "mAh"

                    // The same percent drives both the text and the wave fill level.
                    val percent = intent.getIntExtra("percentage", 0)
                    binding.tvPercent.text = "$percent"
                    binding.ivWaveBattery.setProcess(percent)

                    // The boundary is inclusive, so 10% already gets the low-battery colour; above
                    // it the wave takes the layout's colour again.
                    if (percent <= 10) {
                        binding.ivWaveBattery.waveColor = resources.getColor(R.color.pin_low, null)
                    } else {
                        binding.ivWaveBattery.waveColor = resources.getColor(R.color.C_2BCE6B, null)
                    }

                    // A missing "countdown" extra shows as "00:00:00".
                    val countdown = intent.getIntExtra("countdown", 0)

                    binding.tvTimeCount.let { timeView ->
                        timeView.text = formatCountdown(countdown)
                    }

                    // Only BATTERY_HEALTH_GOOD gets the good icon. Every other code, including
                    // unknown, shows the bad icon.
                    if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
                        binding.ivHealthyStatus.setImageResource(R.drawable.ic_healthy_good)
                    } else {
                        binding.ivHealthyStatus.setImageResource(R.drawable.ic_healthy_bad)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Checks the running services for one whose class name matches BatteryStatusService, and
         * starts it only if none is found, so repeated permission grants do not start a second
         * start request. The start intent carries the action the service is sent with.
         */
        private fun ensureBatteryServiceRunning(fragment: BatteryPinFragment) {
            BatteryStatusService::class.java.name.let { serviceClassName ->
                val manager = fragment.requireContext()
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                val isServiceRunning = manager
                    .getRunningServices(Integer.MAX_VALUE)
                    .any { it.service.className == serviceClassName }

                if (!isServiceRunning) {
                    fragment.apply {
                        requireActivity().apply {
                            // Reached only on API 28 and up through the permission branches, so
                            // startForegroundService (API 26) is available here.
                            startForegroundService(
                                Intent(requireActivity(), BatteryStatusService::class.java).apply {
                                    action = "in-house-start-action"
                                }
                            )
                        }
                    }
                }
            }
        }

        /**
         * Splits seconds into hours, minutes and seconds. For example, 3725 gives 3725/3600 = 1,
         * (3725%3600)/60 = 2 and 3725%60 = 5, which prints "01:02:05". Hours are not capped, so
         * 360000 prints "100:00:00". Formatting uses the default locale.
         */
        fun formatCountdown(seconds: Int): String {
            return String.format(
                "%02d:%02d:%02d",
                seconds.div(3600),
                seconds.rem(3600).div(60),
                seconds.rem(60)
            )
        }

        fun healthStatusText(fragment: BatteryPinFragment, health: Int): String {
            // Maps the BatteryManager health codes to display text. Any code not listed here, such
            // as a newer platform value, falls through to "unsupported".
            return when (health) {
                BatteryManager.BATTERY_HEALTH_UNKNOWN -> "Unknown"
                BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Over Heat"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over Voltage"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
                BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
                else -> "unsupported"
            }
        }
    }
}
