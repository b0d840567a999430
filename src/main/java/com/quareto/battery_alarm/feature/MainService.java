package com.quareto.battery_alarm.feature;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import com.quareto.battery_alarm.feature.thuan.DemoActivity;
import com.quareto.batteryhealth.R;

import unnamed.BaseService;
import unnamed.NotificationBuilder;

public final class MainService extends BaseService {
    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(final Intent pIntent, final int flags, final int startId) {
        // The channel must exist before startForeground posts to it, and its ID must match the
        // builder's. Importance 4 is IMPORTANCE_HIGH.
        final NotificationChannel notificationChannel = new NotificationChannel("2318201", "RWD", 4);
        final NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationChannel.setLockscreenVisibility(1);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        // 33554432 is FLAG_MUTABLE. Android 12 and later require one of the mutability flags.
        final PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, DemoActivity.class), 33554432);
        final NotificationBuilder builder = new NotificationBuilder(this, "2318201");
        builder.setTitle(this.getString(R.string.app_name));
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentIntent = activity;
        builder.priority = 1;
        builder.visibility = 2;
        builder.notification.defaults = 0;
        this.startForeground(1234, builder.build());
        // 1 is START_STICKY, so the system recreates the service after killing it.
        return 1;
    }
}
