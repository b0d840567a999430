/*
 * Loads saved alarm settings into checkboxes and sliders once, on an IO coroutine, and applies
 * them to the views on the main thread. It also attaches change listeners built with this
 * activity. One button starts the foreground StatusService after permissions are granted, and the
 * other asks for it to stop by broadcast. Both buttons ignore clicks that come within one second
 * of the last accepted click. The shared settings field must be loaded before sendSettingsUpdate
 * runs, because that method saves this field before broadcasting.
 */
package com.quareto.battery_alarm.feature.thuan

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.quareto.battery_alarm.base.viewmodel.EmptyViewModel
import unnamed.AlarmCheckListener
import unnamed.AlarmRepository
import unnamed.AlarmSettings
import unnamed.BaseViewModelActivity
import unnamed.MaxSliderListener
import unnamed.MinSliderListener
import unnamed.NotiCheckListener
import unnamed.SoundCheckListener
import unnamed.ThuanBinding
import unnamed.TimeCheckListener
import unnamed.VoiceCheckListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

class DemoActivity : BaseViewModelActivity<EmptyViewModel, ThuanBinding>(EmptyViewModel::class) {

    companion object {

        @JvmField
        val TAG_INDEX = 0

        /**
         * Walks every running service the ActivityManager reports, with no count limit, and
         * returns true at the first whose class name equals StatusService. Null entries never
         * match.
         */
        fun isServiceRunning(context: DemoActivity): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (StatusService::class.java.name == service?.service?.className) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. The service
     * starts only if no result is false. For example, {POST_NOTIFICATIONS=false,
     * FOREGROUND_SERVICE=true} leaves one denied entry, so nothing starts.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val notAllGranted = it.values.filter { granted -> granted.not() }
        if (notAllGranted.isEmpty()) {
            if (isServiceRunning(this).not()) {
                startForegroundService(Intent(this, StatusService::class.java))
            }
        }
    }

    lateinit var repository: AlarmRepository
    /**
     * This is lateinit: initUi fills it, and sendSettingsUpdate reads it, so calling that method
     * before loading finishes throws.
     */
    lateinit var settings: AlarmSettings

    override fun inflateBinding(inflater: LayoutInflater): ThuanBinding {
        return ThuanBinding.inflate(inflater)
    }

    override fun initUi() {
        // The flow read runs on IO, and the view updates switch back to Main because views may
        // only be changed there.
        lifecycleScope.launch(Dispatchers.IO) {
            settings = repository.settingsFlow().first()
            launch(Dispatchers.Main) {
                binding.apply {
                    checkBoxNoti.isChecked = settings.notification
                    checkBoxAlarm.isChecked = settings.alarm
                    checkBoxSound.isChecked = settings.sound
                    checkBoxVoice.isChecked = settings.voice
                    // Time is stored as a number, so 0 means off and any other value checks the
                    // box.
                    checkBoxTime.isChecked = settings.time != 0L
                    sliderMax.value = settings.maxLevel
                    sliderMin.value = settings.minLevel
                }
            }
        }

        // These listeners are attached before the loaded values reach the views, so applying those
        // values can reach them as change events.
        binding.sliderMin.addOnChangeListener(MinSliderListener(this@DemoActivity))
        binding.sliderMax.addOnChangeListener(MaxSliderListener(this@DemoActivity))

        binding.btStart.apply {
            setOnClickListener(object : View.OnClickListener {
                // Each button keeps its own timestamp, and starting at 0 lets the first click
                // through.
                private var lastClick: Long = 0
                override fun onClick(v: View) {
                    val now = System.currentTimeMillis()
                    // For example, after a click accepted at 10000 ms, a click at 10500 is
                    // dropped, since 500 is not above 1000.
                    if (now.minus(lastClick) > 1000) {
                        // API 33 and up also requests notification permission, API 28 to 32
                        // requests only FOREGROUND_SERVICE, and older versions skip the request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                    Manifest.permission.FOREGROUND_SERVICE
                                )
                            )
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.FOREGROUND_SERVICE,
                                )
                            )
                        } else     if (isServiceRunning(this@DemoActivity).not()) {
                                startForegroundService(Intent(this@DemoActivity, StatusService::class.java))
                            }
                        // The timestamp changes only for accepted clicks, so the one-second window
                        // counts from the last accepted click.
                        lastClick = now
                    }
                }
            })
        }

        binding.btStop.apply {
            setOnClickListener(object : View.OnClickListener {
                private var lastClick: Long = 0
                override fun onClick(v: View) {
                    val now = System.currentTimeMillis()
                    if (now.minus(lastClick) > 1000) {
                        // The broadcast is limited to this app's package, so only receivers inside
                        // the app get the stop action.
                        sendBroadcast(
                            Intent().setPackage(packageName)
                                .setAction("com.quareto.batteryalarm.stop-service")
                        )
                        lastClick = now
                    }
                }
            })
        }

        // checkbox listeners
        binding.apply {

            checkBoxAlarm.setOnCheckedChangeListener(AlarmCheckListener(this@DemoActivity))
            checkBoxTime.setOnCheckedChangeListener(TimeCheckListener(this@DemoActivity, 1))

            checkBoxNoti.setOnCheckedChangeListener(NotiCheckListener(this@DemoActivity))
            checkBoxSound.setOnCheckedChangeListener(SoundCheckListener(this@DemoActivity))
            checkBoxVoice.setOnCheckedChangeListener(VoiceCheckListener(this@DemoActivity))
        }


    }

    /**
     * The broadcast is sent once saveSettings completes, so receivers reload the saved values.
     */
    fun sendSettingsUpdate() {
        // Saving and broadcasting run in order in one coroutine. If saveSettings throws, or the
        // scope is cancelled first, no update broadcast is sent.
        lifecycleScope.launch(Dispatchers.IO) {
            repository.saveSettings(settings)
            // Like the stop request, this is limited to this app's package.
            sendBroadcast(
                Intent().setPackage(packageName)
                    .setAction("com.quareto.batteryalarm.settings-update-ind")
            )
        }
    }
}
