/*
 * Runs a foreground service that keeps a notification titled with the battery percentage and
 * broadcasts battery data only to this app's own package. onCreate loads a battery snapshot and
 * the settings first. The start action then builds the notification, registers an ActionReceiver,
 * starts an AlarmCountdownTimer with the settings period, starts the UpdateTicker and goes to the
 * foreground. The ticker and the receiver share and replace the batteryInfo, settings and
 * countDownTimer fields. Each repository read uses runBlocking with first(), so the calling thread
 * waits for one emission.
 */
package com.quareto.battery_alarm.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Vibrator

import com.quareto.battery_alarm.feature.splash.SplashActivity
import com.quareto.battery_alarm.model.entity.BatteryInfo
import com.quareto.batteryhealth.R

import javax.inject.Inject

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import unnamed.AlarmCountdownTimer
import unnamed.BaseService
import unnamed.BatteryRepository
import unnamed.BatterySettingsRepository
import unnamed.NotificationHelper
import unnamed.SettingsState
import unnamed.UpdateTicker

class BatteryStatusService: BaseService() {

    companion object {
        const val DEFAULT_ID = 0
    }

    /**
     * Only one timer is live at a time: every restart cancels the previous timer before replacing
     * it.
     */
    var countDownTimer: CountDownTimer? = null
    var vibrator: Vibrator? = null

    /**
     * Latest snapshot, refreshed on each ticker tick and used for the notification title.
     */
    var batteryInfo: BatteryInfo? = null
    /**
     * Its seconds value sets the timer period; it is reloaded when a settings-update broadcast
     * arrives.
     */
    var settings: SettingsState? = null

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: Notification.Builder? = null
    /**
     * Kept so the receiver can be unregistered on a repeated start and in onDestroy.
     */
    private var actionReceiver: ActionReceiver? = null

    @Inject
    lateinit var repository: BatteryRepository

    @Inject
    lateinit var settingsRepository: BatterySettingsRepository

    /**
     * Reads a fresh snapshot instead of the batteryInfo field, then sends it as extras along with
     * the countdown field.
     */
    fun sendBatteryBroadcast() {
        val info = runBlocking { repository.observeBatteryInfo().first() }
        val intent = Intent()
            .setPackage(packageName)
            .setAction("in-house-battery-filter")
            .putExtra("temperature", info?.temperatureText)
            .putExtra("percentage", info?.batteryPct)
            .putExtra("voltage", info?.voltageText)
            .putExtra("charging", info?.isCharging)
            .putExtra("charging-usb", info?.isUsbCharge)
            .putExtra("charging-ac", info?.isAcCharge)
            .putExtra("charging-wl", info?.isWlCharge)
            .putExtra("health", info?.health)
            .putExtra("countdown", countdown)
        applicationContext.sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()

        // Loaded before any start command runs, because onStartCommand dereferences settings with
        // !!.
        batteryInfo = runBlocking { repository.observeBatteryInfo().first() }
        settings = runBlocking { settingsRepository.observeSettings().first() }

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    var countdown = 0
    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {

            when(intent.action) {
                "in-house-battery-action" -> sendBatteryBroadcast()
                "com.quareto.batteryalarm.settings-update-ind" -> {
                    // Reload settings, then replace the timer with one of the reloaded period.
                    settings = runBlocking { settingsRepository.observeSettings().first() }
                    countDownTimer?.cancel()
                    // The period is converted from seconds to milliseconds, for example 30 seconds
                    // gives 30000 ms.
                    countDownTimer = AlarmCountdownTimer(settings!!.seconds * 1000L, this@BatteryStatusService)
                    countDownTimer?.start()
                }
                "com.quareto.batteryalarm.stop-service" -> {
                    countDownTimer?.cancel()
                    // The receiver itself is unregistered in onDestroy once stopSelf ends the
                    // service.
                    updateTicker.stop()
                    stopSelf()
                }
                // Ticks pause while the screen is off and resume when it comes back on.
                Intent.ACTION_SCREEN_OFF -> updateTicker.stop()
                Intent.ACTION_SCREEN_ON -> updateTicker.start()
            }

        }
    }

    // On every tick: refresh the notification title and broadcast the current battery data
    private val updateTicker = UpdateTicker {
        batteryInfo = runBlocking {
            repository.observeBatteryInfo().first()
        }
        // For example, a percentage of 80 gives the title "Battery Status: 80%".
        notificationBuilder?.setContentTitle("Battery Status: ${batteryInfo?.batteryPct.toString()+"%"}")
        // Uses the same id 1 as startForeground, so the foreground notification is updated in
        // place rather than a second one being posted.
        notificationManager?.notify(1, notificationBuilder?.build())
        sendBatteryBroadcast()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "in-house-start-action" -> {

                notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager?.let {
                    // This id must match the one passed to Notification.Builder below, or the
                    // notification has no valid channel.
                    val channelId = "noteChannelId"
                    val channelName = "Battery Status"
                    val notificationChannel = NotificationChannel(
                        channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    notificationChannel.description= "Continuously displays current battery power consumption"
                    it.createNotificationChannel(notificationChannel)
                }

                // Tapping the notification opens SplashActivity; SINGLE_TOP reuses it if it is
                // already on top, and FLAG_IMMUTABLE meets the mutability flag newer Android
                // versions require.
                val pendingIntent = PendingIntent.getActivity(this, 0,
                    Intent(this, SplashActivity::class.java).apply {
                        this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // setOnlyAlertOnce keeps the frequent title updates from sounding or vibrating
                // again.
                notificationBuilder = Notification.Builder(this, "noteChannelId")
                    .setContentTitle("Battery Status: ${batteryInfo?.batteryPct.toString()+"%"}")
                    .setSmallIcon(R.drawable.ic_notification_trans)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)

                // A repeated start action replaces the earlier receiver, so each broadcast is
                // handled once.
                actionReceiver?.let { unregisterReceiver(it) }
                val mIntentReceiver = ActionReceiver()
                actionReceiver = mIntentReceiver
                val intentFilter = IntentFilter()
                intentFilter.addAction("in-house-battery-action")
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
                intentFilter.addAction(Intent.ACTION_SCREEN_ON)
                intentFilter.addAction("com.quareto.batteryalarm.battery-data-req")
                intentFilter.addAction("com.quareto.batteryalarm.settings-update-ind")
                intentFilter.addAction("com.quareto.batteryalarm.stop-service")
                // From Android 13 the receiver is registered as not exported, so other apps cannot
                // send to it, while system broadcasts such as screen on and off still arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(mIntentReceiver, intentFilter)
                }

                // Example: a setting of 60 seconds gives a 60000 ms timer.
                val countDownInterval = settings!!.seconds * 1000L

                countDownTimer?.cancel()
                countDownTimer = AlarmCountdownTimer(countDownInterval, this)
                countDownTimer?.start()

                updateTicker.start()

                notificationBuilder?.let {
                    // This must follow the builder setup above, and the id 1 is shared with the
                    // ticker's notify calls.
                    startForeground(1, it.build())
                }
            }
            "in-house-stop-action" -> {
                updateTicker.stop()
                countDownTimer?.cancel()
                stopForeground(true)
                stopSelf()
                // Clears notification id 1 in case it remains after stopForeground.
                NotificationHelper(this.applicationContext).notificationManager.cancel(null, 1)
            }
        }
        // If the system kills the service it recreates it and may pass a null intent, which
        // matches neither branch.
        return START_STICKY
    }

    override fun onDestroy() {
        // The null check skips unregistering when no start action ever registered a receiver.
        actionReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

}
