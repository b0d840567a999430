/*
 * Robolectric tests of the two main pages inside MainActivity. The battery page shows readings and
 * the stored alarm settings and starts or stops BatteryStatusService. The settings page saves its
 * switches and opens share, rating and policy screens. Every test starts with granted notification
 * permissions and a sticky battery reading of 76 %, 4012 mV. Pages and their bindings appear
 * asynchronously, so tests wait for them with awaitMain and read saved settings back from the
 * application's settings store.
 */
package unnamed

import android.Manifest.permission.FOREGROUND_SERVICE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import com.quareto.battery_alarm.data.service.BatteryStatusService
import com.quareto.battery_alarm.feature.MainActivity
import com.quareto.batteryhealth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun hostGrantsAndReportsBattery() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, FOREGROUND_SERVICE)
        sendBattery(76)
    }

    private fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Waits until the fragment manager holds a fragment of type T, since the page may be added
     * after setup returns.
     */
    private inline fun <reified T> MainActivity.page(): T =
        awaitMain { supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull() }

    /**
     * Drains the services started so far, in order. Each call returns only those started since the
     * previous call.
     */
    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test
    fun batteryPageShowsStoredSettingsAndSavesChanges() {
        // 3725 s is 1 h 2 min 5 s, shown below as 01:02:05.
        settingsStore().updateSetting(SettingsState(seconds = 3725, enabled = false, minLevel = 12, maxLevel = 91))
        // A service already started with the start action, so its reloaded settings can be checked
        // after the page saves.
        val service = Robolectric.buildService(BatteryStatusService::class.java, Intent("in-house-start-action"))
            .create().startCommand(0, 1).get()
        val page = openMain().page<BatteryPinFragment>()
        val b = awaitMain { (page.binding as PinFragmentBinding?)?.takeIf { it.tvTimeCount.text.isNotEmpty() } }
        assertEquals(listOf("in-house-start-action"), startedActions().take(1))
        // the page collects the battery readings while it is started
        assertEquals("4012 mV", b.tvVoltage.text.toString())
        assertEquals("01:02:05", b.tvTimeCount.text.toString())
        assertEquals(app.getColor(R.color.red), b.tvTimeCount.currentTextColor)
        // The switch follows notificationEnabled, not enabled: clicking it at the end clears
        // notificationEnabled.
        assertTrue(b.switchBatteryStatus.isChecked)
        assertEquals("12%", b.lytMinAlarm.percent)
        assertEquals("91%", b.lytMaxAlarm.percent)

        b.tvTimeCount.performClick()
        assertEquals(View.VISIBLE, b.layoutChooseTime.visibility)
        // Each option in the time chooser is found by its tag, the number of seconds, and 300
        // shows as 00:05:00.
        b.layoutChooseTime.findViewWithTag<View>("300").performClick()
        assertEquals("00:05:00", b.tvTimeCount.text.toString())
        // Saving is asynchronous, so the store is polled until the new seconds appear.
        awaitMain { settingsStore().settingsFlow.value.takeIf { it.seconds == 300 } }

        b.lytMinAlarm.binding.seekBar.progress = 15
        b.lytMaxAlarm.binding.seekBar.progress = 95
        awaitMain { settingsStore().settingsFlow.value.takeIf { it.minLevel == 15 && it.maxLevel == 95 } }
        // the running service reloads each save
        awaitMain { service.settings!!.takeIf { it.seconds == 300 && it.minLevel == 15 && it.maxLevel == 95 } }

        b.switchBatteryStatus.performClick()
        assertFalse(settingsStore().settingsFlow.value.notificationEnabled)
        // Turning notifications off sends the stop action to the service.
        assertEquals("in-house-stop-action", startedActions().last())
    }

    @Test
    fun batteryPageShowsTheServiceReply() {
        // The page derives total capacity from these values: a charge counter of 2,000,000 µAh
        // (2000 mAh) at 50 % gives 4000 mAh.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
        }
        val page = openMain().page<BatteryPinFragment>()
        val b = awaitMain { page.binding as PinFragmentBinding? }
        // The page reads this broadcast as the service's reply. Percentage 8 gives the low wave
        // colour, and OVERHEAT gives Over Heat with the bad health icon.
        app.sendBroadcast(
            Intent("in-house-battery-filter").putExtra("voltage", "3900 mV").putExtra("percentage", 8)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_OVERHEAT).putExtra("countdown", 59)
        )
        // Runs the broadcast delivery and the UI updates it posts.
        looper.idle()
        assertEquals("3900 mV", b.tvVoltage.text.toString())
        assertEquals("Over Heat", b.tvHealthStatus.text.toString())
        assertEquals("Battery Capacity: 4000mAh", b.tvTotalCapacity.text.toString())
        assertEquals("8", b.tvPercent.text.toString())
        assertEquals(app.getColor(R.color.pin_low), b.ivWaveBattery.waveColor)
        assertEquals("00:00:59", b.tvTimeCount.text.toString())
        assertEquals(R.drawable.ic_healthy_bad, shadowOf(b.ivHealthyStatus.drawable).createdFromResId)
    }

    @Test
    fun pageCollectsEachFlowOnceAcrossStopAndStart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = controller.get().page<BatteryPinFragment>()
        fun batteryReceivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) }
        // Waits until the view exists and a battery receiver is registered, then keeps that count.
        val receivers = awaitMain { batteryReceivers().takeIf { page.binding != null && it > 0 } }
        // Equal counts after a full stop and start show each flow is collected once. A collection
        // left running across the stop would add a receiver or a second errorChannel subscriber.
        controller.pause().stop().restart().start().resume()
        looper.idle()
        assertEquals(receivers, batteryReceivers())
        assertEquals(1, page.viewModel.errorChannel.subscriptionCount.value)
    }

    @Test
    fun countdownAndHealthTexts() {
        // 90000 s is 25 h, and hours do not wrap at 24.
        assertEquals("25:00:00", BatteryPinFragment.formatCountdown(90000))
        val page = BatteryPinFragment()
        assertEquals("Good", BatteryPinFragment.healthStatusText(page, BatteryManager.BATTERY_HEALTH_GOOD))
        assertEquals("Cold", BatteryPinFragment.healthStatusText(page, BatteryManager.BATTERY_HEALTH_COLD))
        // A health code with no text of its own falls back to unsupported.
        assertEquals("unsupported", BatteryPinFragment.healthStatusText(page, 42))
    }

    @Test
    fun settingsPageSavesSwitchesAndOpensTiles() {
        settingsStore().updateSetting(SettingsState(voiceEnabled = true, sound = false))
        val activity = openMain()
        val page = activity.page<SettingFragment>()
        // Waits until the switches show the stored settings, using Voice on as the sign.
        val b = awaitMain { (page.binding as SettingBinding?)?.takeIf { it.switchVoice.isChecked } }
        assertFalse(b.switchSound.isChecked)
        // Fields left unset keep SettingsState's defaults, which leave both switches on.
        assertTrue(b.switchNotification.isChecked && b.switchAlarm.isChecked)

        b.switchAlarm.performClick()
        assertFalse(settingsStore().settingsFlow.value.enabled)
        // Changing the alarm switch also broadcasts the settings-update action.
        assertEquals("com.quareto.batteryalarm.settings-update-ind", shadowOf(app).broadcastIntents.last().action)
        // a battery page save made after this page opened stays; Voice off stops the vibration
        settingsStore().saveTimer(30)
        b.switchVoice.performClick()
        assertEquals(30 to false, settingsStore().settingsFlow.value.let { it.seconds to it.vibrate })

        // Drains earlier starts, so the next check sees only what the notification switch causes.
        startedActions()
        b.switchNotification.performClick()
        // Advances the main-looper clock by 500 ms so delayed work from the click can run.
        looper.idleFor(Duration.ofMillis(500))
        awaitMain { startedActions().lastOrNull()?.takeIf { it == "in-house-stop-action" } }
        assertFalse(settingsStore().settingsFlow.value.notificationEnabled)

        val shadow = shadowOf(activity)
        b.flShare.performClick()
        // A second quick click must start no second share screen, as the null check below
        // confirms.
        b.flShare.performClick()
        val share = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))
        assertNull(shadow.nextStartedActivity)
        b.flRating.performClick()
        assertEquals("market://details?id=${app.packageName}", shadow.nextStartedActivity.dataString)
        b.flPolicy.performClick()
        assertTrue(shadow.nextStartedActivity.dataString!!.endsWith("privacy_policy.html"))
        b.flStats.performClick()
        // The stats tile starts no activity.
        assertNull(shadow.nextStartedActivity)
    }
}
