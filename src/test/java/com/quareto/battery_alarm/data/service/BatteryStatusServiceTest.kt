/*
 * Robolectric tests of BatteryStatusService. Starting it posts a foreground notification, and its
 * periodic tick broadcasts and redraws the level and fires the alarm. A settings broadcast reloads
 * its settings, screen-off stops the ticks, and both stop paths remove it. Media playback is faked
 * so the alarm's sound can be counted, and settings go through the shared store before the service
 * starts.
 */
package com.quareto.battery_alarm.data.service

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.quareto.battery_alarm.model.entity.BatteryInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import unnamed.AlarmCountdownTimer
import unnamed.SettingsState
import unnamed.sendBattery
import unnamed.settingsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatteryStatusServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val played = mutableListOf<Any>()

    /**
     * Every data source gets a 300 ms duration so players can prepare without real media, and each
     * created player is recorded in played.
     */
    init {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> played += player }
    }

    /**
     * Delivers the start action with startId 1, the same action the status switch sends.
     */
    private fun startService(): BatteryStatusService =
        Robolectric.buildService(BatteryStatusService::class.java, Intent().setAction("in-house-start-action"))
            .create().startCommand(0, 1).get()

    private fun vibrator() = shadowOf(app.getSystemService(Vibrator::class.java))

    @Test
    fun startActionNotifiesTicksAndSoundsTheAlarmAtTheCurrentLevel() {
        // A 2-second period with a minimum of 30 lets one period end inside the idle below.
        settingsStore().updateSetting(SettingsState(seconds = 2, minLevel = 30))
        sendBattery(50)
        val service = startService()
        assertEquals("Battery Status: 50%", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        sendBattery(30)
        // 2100 ms is the 2 s period plus some slack, so the tick and the timer's finish have both
        // run after the level dropped to 30.
        looper.idleFor(Duration.ofMillis(2100))
        val tick = shadowOf(app).broadcastIntents.last { it.action == "in-house-battery-filter" }
        assertEquals(30, tick.getIntExtra("percentage", 0))
        val notification = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single()
        assertEquals("Battery Status: 30%", notification.notification.extras.getString("android.title"))
        // the alarm compares the level read by the ticker, not the one from the service's start
        assertEquals("Min Alarm", ShadowToast.getTextOfLatestToast())
        assertTrue(vibrator().isVibrating)
        // One player means the sound started exactly once.
        assertEquals(1, played.size)

        // The battery-action request makes the service answer with the current level without
        // waiting for a tick.
        app.sendBroadcast(Intent("in-house-battery-action").setPackage(app.packageName))
        looper.idle()
        assertEquals(30, shadowOf(app).broadcastIntents.last().getIntExtra("percentage", 0))
    }

    @Test
    fun alarmBranches() {
        val service = startService()
        // Sets the service's fields directly and calls onFinish on a fresh timer, returning the
        // toast text or null, so each case checks only the alarm decision.
        fun finishAt(level: Int, settings: SettingsState): String? {
            ShadowToast.reset()
            service.settings = settings
            service.batteryInfo = BatteryInfo(level, null, null, null, null, null, null, null)
            AlarmCountdownTimer(1000, service).onFinish()
            looper.idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // A level of 80 equals the maximum, so the result is Max Alarm.
        assertEquals("Max Alarm", finishAt(80, SettingsState(minLevel = 20, maxLevel = 80)))
        assertEquals(1, ShadowToast.shownToastCount())
        // With minimum, maximum and level all at 50, only Min Alarm shows: one toast, not two.
        assertEquals("Min Alarm", finishAt(50, SettingsState(minLevel = 50, maxLevel = 50)))
        assertEquals(1, ShadowToast.shownToastCount())
        // 55 lies strictly between 50 and 80, so nothing fires.
        assertNull(finishAt(55, SettingsState(minLevel = 50, maxLevel = 80)))
        assertNull(finishAt(50, SettingsState(minLevel = 50, enabled = false)))
        // the sound goes on without the vibration: max, min and this one played
        assertNull(finishAt(50, SettingsState(minLevel = 50, voiceEnabled = false)))
        // Only three players: the disabled-alarm case and the between-levels case played none.
        assertEquals(3, played.size)
    }

    @Test
    fun broadcastsUpdateSettingsScreenAndStop() {
        val service = startService()
        // The store is updated first because the broadcast carries no values; the service must
        // reread the store, and its countdown follows seconds.
        settingsStore().updateSetting(SettingsState(seconds = 120))
        app.sendBroadcast(Intent("com.quareto.batteryalarm.settings-update-ind").setPackage(app.packageName))
        looper.idle()
        assertEquals(120, service.settings!!.seconds)
        assertEquals(120, service.countdown)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idle()
        // Counted after screen-off settles; an unchanged count over 3 s means the ticks stopped.
        val sent = shadowOf(app).broadcastIntents.size
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(sent, shadowOf(app).broadcastIntents.size)

        app.sendBroadcast(Intent("com.quareto.batteryalarm.stop-service").setPackage(app.packageName))
        looper.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopActionRemovesTheNotification() {
        val service = startService()
        // A second start command, carrying the stop action and startId 2.
        service.onStartCommand(Intent().setAction("in-house-stop-action"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // No notification with id 1 remains after the stop.
        assertFalse(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any { it.id == 1 })
    }

    @Test
    fun bootStartsTheServiceWithItsStartAction() {
        // The boot receiver must use the same start action as the status switch.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(BatteryStatusService::class.java.name, started.component!!.className)
        assertEquals("in-house-start-action", started.action)
    }
}
