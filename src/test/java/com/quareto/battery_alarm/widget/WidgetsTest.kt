/*
 * Builds three custom views on the app theme under Robolectric and checks their visible behaviour.
 * AlarmTimelineCustom reads its title attribute and relays seek bar moves as a percent.
 * DSToggleSwitch sets state-based thumb and track tints and caps its switch width unless
 * maxWidthDp is zero. WaveLoadingView paints the part below its level in the wave colour.
 */
package com.quareto.battery_alarm.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import com.example.library.WaveLoadingView
import com.quareto.batteryhealth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The views are built against Theme_BatteryHealth, so attributes they look up in the theme
     * resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BatteryHealth)

    @Test
    fun alarmTimelineShowsTitleAndReportsMoves() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Max alarm").build()
        val timeline = AlarmTimelineCustom(context, attrs)
        var reported = -1
        timeline.setOnPercentChangeValue { reported = it }

        // Setting progress in code still fires the seek bar's change listener, which updates the
        // percent text, the percent property and the callback.
        timeline.binding.seekBar.progress = 42

        assertEquals("Max alarm", timeline.binding.tvTitle.text.toString())
        assertEquals("42%", timeline.binding.tvPercent.text.toString())
        assertEquals("42%", timeline.percent)
        assertEquals(42, reported)
    }

    @Test
    fun toggleSwitchTintsThumbAndTrackByState() {
        val toggle = DSToggleSwitch(context, null)
        val checked = intArrayOf(android.R.attr.state_checked)
        val unchecked = intArrayOf(-android.R.attr.state_checked)
        assertEquals(context.getColor(R.color.switch_on), toggle.thumbTintList!!.getColorForState(checked, 0))
        assertEquals(context.getColor(R.color.switch_off), toggle.thumbTintList!!.getColorForState(unchecked, 0))
        assertEquals(context.getColor(R.color.track_on), toggle.trackTintList!!.getColorForState(checked, 0))
        assertEquals(context.getColor(R.color.track_off), toggle.trackTintList!!.getColorForState(unchecked, 0))

        // mSwitchWidth is the width SwitchCompat settled on when measuring, read by reflection.
        val switchWidth = SwitchCompat::class.java.getDeclaredField("mSwitchWidth").apply { isAccessible = true }
        // 36 dp in pixels: at density 1 the cap is 36 px, at density 2 it is 72 px.
        val cap = 36 * context.resources.displayMetrics.density
        toggle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        assertTrue(switchWidth.getInt(toggle) <= cap)
        // A maxWidthDp of 0 turns the cap off, so the same measure now gives a wider switch.
        toggle.maxWidthDp = 0
        toggle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        assertTrue(switchWidth.getInt(toggle) > cap)
    }

    /**
     * NATIVE graphics mode makes Robolectric really draw into the bitmap, so pixel colours can be
     * read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun waveLoadingViewDrawsItsLevelInTheWaveColour() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.wl_shape, "rect")
            .addAttribute(R.attr.wl_waveBackgroundColor, "#FFFFFFFF")
            .build()
        val wave = WaveLoadingView(context, attrs)
        wave.layout(0, 0, 100, 100)
        // With level 30 in the 100 px square, row 95 near the bottom lies under the wave, and row
        // 20 near the top lies above it, in the white set through wl_waveBackgroundColor.
        wave.setProcess(30)
        wave.waveColor = Color.RED

        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        wave.draw(Canvas(bitmap))

        assertEquals(Color.RED, bitmap.getPixel(50, 95))
        assertEquals(Color.WHITE, bitmap.getPixel(50, 20))
    }
}
