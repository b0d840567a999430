/*
 * Robolectric tests of the demo screen and MainService. The first test shows the screen loading
 * the shared store and its boxes saving back so a running BatteryStatusService reloads. It also
 * shows its buttons starting MainService or broadcasting stop. The other tests start MainService
 * at a chosen sticky battery level with a faked sound and call its alarm timer's onFinish
 * directly. They compare the toast, the vibration, the started sounds and whether the timer runs
 * again.
 */
package com.quareto.battery_alarm.feature.thuan

import android.Manifest.permission.FOREGROUND_SERVICE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.quareto.battery_alarm.data.service.BatteryStatusService
import com.quareto.battery_alarm.feature.MainService
import com.quareto.batteryhealth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import unnamed.BaseApplication
import unnamed.SettingsState
import unnamed.awaitMain
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DemoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store belongs to the application object, so the tests and the screen share one instance.
     */
    private val store = (app as BaseApplication).settingsStore
    private val sounds = mutableListOf<ShadowMediaPlayer>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastBroadcast() = shadowOf(app).broadcastIntents.last().action

    @Test
    fun demoShowsSavesAndBroadcastsTheSettingsAndStartsItsService() {
        // Stored before the screen is built, so the screen loads sound off and a minimum of 33.
        store.updateSetting(SettingsState(sound = false, minLevel = 33))
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        val b = demo.binding
        // The slider fills asynchronously, so the test waits for 33f instead of reading it at
        // once.
        awaitMain { b.sliderMin.value.takeIf { it == 33f } }
        assertFalse(b.checkBoxSound.isChecked)

        val service = Robolectric.buildService(BatteryStatusService::class.java, Intent("in-house-start-action"))
            .create().startCommand(0, 1).get()
        // while the save waits, no update is broadcast; the running service then reloads the saved value
        synchronized(store) {
            b.checkBoxSound.isChecked = true
            idle()
        }
        // The save and its broadcast go through only after the lock is released; the service then
        // holds sound on with the minimum still at 33.
        awaitMain { service.settings!!.takeIf { it.sound && it.minLevel == 33 } }
        // Time ticked stores the box's time; Voice off stops the alarm's vibration
        b.checkBoxTime.isChecked = true
        // Here the stored time becomes 1.
        awaitMain { service.settings!!.takeIf { it.time == 1L } }
        b.checkBoxVoice.isChecked = false
        awaitMain { service.settings!!.takeIf { !it.vibrateEnabled } }

        // Granted only now, just before Start is pressed.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, FOREGROUND_SERVICE)
        b.btStart.performClick()
        idle()
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        b.btStop.performClick()
        // Stop is checked through the last broadcast it sent.
        assertEquals("com.quareto.batteryalarm.stop-service", lastBroadcast())
    }

    /**
     * A null level leaves EXTRA_LEVEL out of the intent entirely, so no level is reported.
     */
    private fun battery(level: Int?) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .apply { level?.let { putExtra(BatteryManager.EXTRA_LEVEL, it) } }
    )

    private fun service(level: Int): MainService {
        battery(level)
        // Registers a 100 ms duration for sound_1 so its player can prepare.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sound_1}"), ShadowMediaPlayer.MediaInfo(100, 0)
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
        return Robolectric.buildService(MainService::class.java).create().startCommand(0, 1).get()
    }

    /** The timer's finish: toast, vibrating, sounds started, timer running. */
    private fun MainService.alarm(): List<Any?> {
        // Two seconds of idling let pending startup work run first; the counters are then cleared
        // so only onFinish's effects are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ShadowToast.reset()
        sounds.clear()
        alarmTimer.onFinish()
        idle()
        val started = sounds.count { it.state == ShadowMediaPlayer.State.STARTED }
        return listOf(ShadowToast.getTextOfLatestToast(), shadowOf(vibrator).isVibrating, started, shadowOf(alarmTimer).hasStarted())
    }

    @Test
    fun serviceNotifiesOpensTheDemoAlarmsAtAStoredLevelAndStopsOnTheBroadcast() {
        val service = service(20)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(DemoActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        // Default minimum 20 at level 20 gives Min Alarm, one sound and vibration, and the timer
        // restarts.
        assertEquals(listOf("Min Alarm", true, 1, true), service.alarm())
        battery(50)
        // 50 lies between the defaults 20 and 80, so nothing fires, but the timer still runs
        // again.
        assertEquals(listOf(null, false, 0, true), service.alarm())

        app.sendBroadcast(Intent("com.quareto.batteryalarm.stop-service").setPackage(app.packageName))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alarmAtMaxOnlyOnceAtEqualLevelsNeverAtNullLevelOrWithTheAlarmOff() {
        // With minimum equal to maximum at level 50, only Min Alarm fires.
        store.updateSetting(SettingsState(minLevel = 50, maxLevel = 50))
        val service = service(50)
        assertEquals(listOf("Min Alarm", true, 1, true), service.alarm())
        // The minimum is back at its default of 20, so 50 now matches only the maximum.
        store.updateSetting(SettingsState(maxLevel = 50))
        assertEquals(listOf("Max Alarm", true, 1, true), service.alarm())
        // Without a level no alarm fires, yet the timer still restarts.
        battery(null)
        assertEquals(listOf(null, false, 0, true), service.alarm())
        battery(50)
        // With the alarm off nothing fires and the timer is not restarted.
        store.updateSetting(SettingsState(enabled = false, maxLevel = 50))
        assertEquals(listOf(null, false, 0, false), service.alarm())
    }
}
