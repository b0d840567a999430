/*
 * Settings screen that loads the stored settings into four switches, gives each switch its own
 * toggle listener, and wires five rows to outside screens. Starting BatteryStatusService goes
 * through permissionLauncher, whose callback starts it once the requested permissions come back
 * with none denied. refreshServiceState saves settingsState and then sends the service its stop
 * action. settingsState is filled by the background load in setupViews, so refreshServiceState can
 * only read it after that load has finished.
 */
package unnamed

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.quareto.battery_alarm.base.viewmodel.EmptyViewModel
import com.quareto.battery_alarm.data.service.BatteryStatusService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingFragment : ViewModelFragment<EmptyViewModel, ViewBinding>(EmptyViewModel::class) {
  /**
   * Must be assigned before setupViews runs, since the background load reads it.
   */
  lateinit var settingsRepository: BatterySettingsRepository
  /**
   * Written by the load in setupViews; reading it earlier throws because it is lateinit.
   */
  lateinit var settingsState: SettingsState

  companion object {
    @JvmField
    val INITIAL_FLAG = 0
  }

  /**
   * Registered as a property initializer so it exists before the fragment starts, as the Activity
   * Result API requires. The service starts only if no result is false (an empty map also passes)
   * and it is not already running.
   */
  val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
    if (results
        .map { it.value }
        .filterNot { it }
        .isEmpty() && !isServiceRunning(this)
    ) {
      requireContext().startForegroundService(Intent(requireContext(), BatteryStatusService::class.java).apply {
        action = "in-house-start-action"
      })
    }
  }

  /**
   * Matches each running service's class name against BatteryStatusService's full name, asking for
   * up to Integer.MAX_VALUE entries so the list is not cut short; needs fm attached to an
   * activity.
   */
  fun isServiceRunning(fm: SettingFragment): Boolean {
    val serviceName = BatteryStatusService::class.java.name
    val manager = fm.requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return manager.getRunningServices(Integer.MAX_VALUE).any { it.service.className == serviceName }
  }

  override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding {
    return SettingBinding.inflate(inflater, container, false)
  }

  override fun setupViews() {
    lifecycleScope.launch(Dispatchers.IO) {
      // first() reads only the current stored value, so later changes do not update the switches.
      settingsState = settingsRepository.getSetting().first()
      // Switch updates must happen on the main thread. When setupViews itself runs there, this
      // runs after the listeners below are attached, so setChecked fires them whenever a stored
      // value differs from a switch's state.
      launch(Dispatchers.Main) {
        val binding = this@SettingFragment.binding as SettingBinding
        binding.switchNotification.setChecked(settingsState.notificationEnabled)
        binding.switchAlarm.setChecked(settingsState.alarmEnabled)
        binding.switchSound.setChecked(settingsState.soundEnabled)
        binding.switchVoice.setChecked(settingsState.voiceEnabled)
      }
    }

    val binding = this.binding as SettingBinding
    binding.switchAlarm.setOnCheckedChangeListener(AlarmToggleListener(this))
    binding.switchNotification.setOnCheckedChangeListener(NotificationToggleListener(this))
    binding.switchSound.setOnCheckedChangeListener(SoundToggleListener(this, 1))
    binding.switchVoice.setOnCheckedChangeListener(VoiceToggleListener(this))

    binding.flStats.setOnClickListener(object : View.OnClickListener {
      // Each row keeps its own lastClickTime starting at 0, so the first tap always passes.
      private var lastClickTime: Long = 0
      override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        // A tap is handled only more than 1000 ms after the last handled one. For example, after
        // one handled at 1000, a tap at 1500 gives 500 and is ignored, while one at 2100 gives
        // 1100 and runs.
        if (currentTime - lastClickTime > 1000L) {
          val context = this@SettingFragment.context
          if (context != null) {
            val intent = Intent().apply {
              action = Intent.ACTION_POWER_USAGE_SUMMARY
            }
            // Launches the battery usage screen only if some activity resolves the intent;
            // otherwise the tap does nothing but still resets the timer.
            if (context.packageManager.resolveActivity(intent, 0) != null) {
              context.startActivity(intent)
            }
          }
          lastClickTime = currentTime
        }
      }
    })

    binding.flRating.setOnClickListener(object : View.OnClickListener {
      private var lastClickTime: Long = 0
      override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > 1000L) {
          try {
            // Tries the market: link first; if no app handles it, ActivityNotFoundException falls
            // back to the web listing for the same package.
            startActivity(Intent(
              Intent.ACTION_VIEW,
              Uri.parse("market://details?id=${requireActivity().packageName}")
            ).apply {
              // Keeps the store screen out of the back stack and opens it as its own document
              // task.
              addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
              )
            })
          } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
              Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=${requireActivity().packageName}")
            ))
          }
          lastClickTime = currentTime
        }
      }
    })

    binding.flShare.setOnClickListener(object : View.OnClickListener {
      private var lastClickTime: Long = 0
      override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > 1000L) {
          // Shares plain text through ACTION_SEND, with the app's package name spliced into the
          // store link.
          startActivity(Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
              Intent.EXTRA_TEXT,
              "Hey friends, just wanted to recommend this awesome battery app I've been using lately! It's called Battery Health, and it's been a lifesaver for monitoring my phone's battery life. With it, you can easily see how much battery life you have left, setting reminder as well, which apps are using the most battery, and get optimization tips. Give it a try https://play.google.com/store/apps/details?id=" +
                requireActivity().packageName + " and let me know what you think!"
            )
            type = "text/plain"
          })
          lastClickTime = currentTime
        }
      }
    })

    binding.flTerms.setOnClickListener(object : View.OnClickListener {
      private var lastClickTime: Long = 0
      override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > 1000L) {
          // Opens the terms page in whichever app handles the URL.
          startActivity(Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://vendor.example/BatteryHealth/term_of_service.html")
          })
          lastClickTime = currentTime
        }
      }
    })

    binding.flPolicy.setOnClickListener(object : View.OnClickListener {
      private var lastClickTime: Long = 0
      override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > 1000L) {
          // Opens the privacy policy page the same way.
          startActivity(Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://vendor.example/BatteryHealth/privacy_policy.html")
          })
          lastClickTime = currentTime
        }
      }
    })
  }

  /**
   * Saves settingsState on the IO dispatcher, and only after updateSetting returns does the 500 ms
   * wait begin. The stop action is then sent to BatteryStatusService on the main thread.
   */
  fun refreshServiceState() {
    lifecycleScope.launch(Dispatchers.IO) {
      settingsRepository.updateSetting(settingsState)
      delay(500L)
      launch(Dispatchers.Main) {
        requireContext().startService(Intent(requireContext(), BatteryStatusService::class.java).apply {
          action = "in-house-stop-action"
        })
      }
    }
  }
}
