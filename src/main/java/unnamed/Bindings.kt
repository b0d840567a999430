/*
 * View bindings for the app's layouts. Each binding looks up its required views once, when it is
 * constructed, so a layout missing a view fails right away, with the view's resource name in the
 * message. Fields are later read without checks. Bindings with an inflate helper inflate their own
 * layout; ActivityMainBinding is given its views ready-made.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.example.library.WaveLoadingView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.Slider
import com.quareto.battery_alarm.widget.AlarmTimelineCustom
import com.quareto.batteryhealth.R

/** A view that the layout must hold; a missing one aborts with its resource name. */
internal fun <T : View> View.requireChild(id: Int): T = ViewBindings.findChildViewById(this, id)
    ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

/**
 * Holds the main screen's bottom navigation and view pager, both passed in by the caller.
 */
class ActivityMainBinding(
    private val rootView: ConstraintLayout,
    val bottomNav: BottomNavigationView,
    val viewPager: ViewPager2,
) : ViewBinding {
    override fun getRoot() = rootView
}

/**
 * The splash layout has no views that code uses, so only the root is held.
 */
class SplashBinding(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * With no parent, the layout's root layout parameters are not applied until it is added to
         * a container.
         */
        fun inflate(inflater: LayoutInflater) = SplashBinding(inflater.inflate(R.layout.splash, null, false))
    }
}

/**
 * The battery pin screen: a time chooser, a status switch, two alarm timelines for the low and
 * high limits, the wave level view and the battery readings.
 */
class PinFragmentBinding(private val rootView: View) : ViewBinding {
    val tvTimeCount: TextView = rootView.requireChild(R.id.tvTimeCount)
    val layoutChooseTime: LinearLayout = rootView.requireChild(R.id.layoutChooseTime)
    val switchBatteryStatus: SwitchCompat = rootView.requireChild(R.id.switchBatteryStatus)
    /**
     * The minimum and maximum alarms use the same custom timeline widget, told apart only by ID.
     */
    val lytMinAlarm: AlarmTimelineCustom = rootView.requireChild(R.id.lytMinAlarm)
    val lytMaxAlarm: AlarmTimelineCustom = rootView.requireChild(R.id.lytMaxAlarm)
    /**
     * The wave library view, whose level is set with setProcess.
     */
    val ivWaveBattery: WaveLoadingView = rootView.requireChild(R.id.ivWaveBattery)
    val tvPercent: TextView = rootView.requireChild(R.id.tvPercent)
    val tvVoltage: TextView = rootView.requireChild(R.id.tvVoltage)
    val tvHealthStatus: TextView = rootView.requireChild(R.id.tvHealthStatus)
    val ivHealthyStatus: ImageView = rootView.requireChild(R.id.ivHealthyStatus)
    val tvTotalCapacity: TextView = rootView.requireChild(R.id.tvTotalCapacity)

    override fun getRoot() = rootView

    companion object {
        /**
         * Passing a parent with attachToParent false gives the root proper layout parameters
         * without adding it.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PinFragmentBinding(inflater.inflate(R.layout.pin_fragment, parent, attachToParent))
    }
}

/**
 * The settings screen: four toggles and five tappable rows, each a frame layout.
 */
class SettingBinding(private val rootView: View) : ViewBinding {
    val switchNotification: SwitchCompat = rootView.requireChild(R.id.switchNotification)
    val switchAlarm: SwitchCompat = rootView.requireChild(R.id.switchAlarm)
    val switchSound: SwitchCompat = rootView.requireChild(R.id.switchSound)
    val switchVoice: SwitchCompat = rootView.requireChild(R.id.switchVoice)
    val flStats: FrameLayout = rootView.requireChild(R.id.flStats)
    val flRating: FrameLayout = rootView.requireChild(R.id.flRating)
    val flShare: FrameLayout = rootView.requireChild(R.id.flShare)
    val flTerms: FrameLayout = rootView.requireChild(R.id.flTerms)
    val flPolicy: FrameLayout = rootView.requireChild(R.id.flPolicy)

    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SettingBinding(inflater.inflate(R.layout.setting, parent, attachToParent))
    }
}

/**
 * The demo screen: five option checkboxes, min and max sliders, and start and stop buttons.
 */
class ThuanBinding(private val rootView: View) : ViewBinding {
    val checkBoxNoti: CheckBox = rootView.requireChild(R.id.checkBoxNoti)
    val checkBoxAlarm: CheckBox = rootView.requireChild(R.id.checkBoxAlarm)
    val checkBoxSound: CheckBox = rootView.requireChild(R.id.checkBoxSound)
    val checkBoxVoice: CheckBox = rootView.requireChild(R.id.checkBoxVoice)
    val checkBoxTime: CheckBox = rootView.requireChild(R.id.checkBoxTime)
    val sliderMin: Slider = rootView.requireChild(R.id.sliderMin)
    val sliderMax: Slider = rootView.requireChild(R.id.sliderMax)
    val btStart: Button = rootView.requireChild(R.id.btStart)
    val btStop: Button = rootView.requireChild(R.id.btStop)

    override fun getRoot() = rootView

    companion object {
        /**
         * Inflated without a parent, as for the splash layout.
         */
        fun inflate(inflater: LayoutInflater) = ThuanBinding(inflater.inflate(R.layout.thuan, null, false))
    }
}
