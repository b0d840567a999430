/*
 * A started, unbound foreground service that keeps a StatusAlarmTimer running. onCreate builds the
 * timer and registers a receiver for a stop action that other apps cannot send. Each
 * onStartCommand creates the notification channel, goes foreground with a notification that opens
 * DemoActivity, and starts the timer. The stop broadcast calls stopSelf, and onDestroy then
 * cancels the timer and unregisters the receiver, undoing onCreate.
 */
package com.quareto.battery_alarm.feature;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quareto.battery_alarm.feature.thuan.DemoActivity;
import com.quareto.batteryhealth.R;

import unnamed.AlarmRepository;
import unnamed.BaseService;
import unnamed.StatusAlarmTimer;

/** Also the demo's StatusService: runs StatusAlarmTimer until the demo's stop broadcast. */
public final class MainService extends BaseService {
    public AlarmRepository alarmRepository;
    public StatusAlarmTimer alarmTimer;
    public Vibrator vibrator;
    public Context serviceContext;
    /**
     * Registered in onCreate and unregistered in onDestroy. If it were also unregistered anywhere
     * else, the second unregisterReceiver call in onDestroy would throw.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public final IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind, so the service runs only while started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        serviceContext = this;
        vibrator = getSystemService(Vibrator.class);
        alarmTimer = new StatusAlarmTimer(this);
        // Because the receiver is not exported, only broadcasts of this action from within the app
        // reach it.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter("com.quareto.batteryalarm.stop-service"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public final void onDestroy() {
        // alarmTimer is set in onCreate, so it is non-null here even if onStartCommand never ran.
        alarmTimer.cancel();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(final Intent pIntent, final int flags, final int startId) {
        // The channel must exist before startForeground posts to it, and its ID must match the
        // builder's.
        final NotificationChannel notificationChannel = new NotificationChannel("2318201", "RWD", NotificationManager.IMPORTANCE_HIGH);
        final NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(false);
        // Creating a channel whose ID already exists does not add a second one, so repeating this
        // on every start command still leaves one channel.
        notificationManager.createNotificationChannel(notificationChannel);
        // Android 12 and later require one of the mutability flags.
        final PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, DemoActivity.class), PendingIntent.FLAG_MUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "2318201");
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(activity);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(2);
        // A defaults value of 0 turns off default sound, vibration and lights.
        builder.setDefaults(0);
        // The foreground id must be nonzero. A repeated start reuses id 1234, so it replaces the
        // same notification rather than posting another.
        this.startForeground(1234, builder.build());
        // Runs on every start command, so each further startService call calls start again on the
        // same timer.
        alarmTimer.start();
        // The system recreates the service after killing it.
        return START_STICKY;
    }
}
