/*
 * Turns each incoming Firebase message into a local notification that reopens MainActivity.
 * onMessageReceived takes the title and body from the message's notification part and builds the
 * notification. It then makes sure the high-importance channel exists and posts the notification.
 * onNewToken only forwards to the base class.
 */
package com.quareto.battery_alarm.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quareto.battery_alarm.feature.MainActivity;
import com.quareto.batteryhealth.R;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent = new Intent(this, MainActivity.class);
        // An existing MainActivity is reused, and activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an equal intent each time mean a later message gets back this same
        // pending intent rather than a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String channelId = this.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_trans);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.C_2BCE6B));
        // A data-only message has no notification part, so getNotification returns null and the
        // title and text below are both set to null.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        notificationBuilder.setContentTitle(notification != null ? notification.getTitle() : null);
        notificationBuilder.setContentText(notification != null ? notification.getBody() : null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        // Built before the channel is created below. This order works because the builder only
        // records the channel ID, and the channel exists by the time notify posts.
        Notification builder = notificationBuilder.build();
        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "High priority", NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(notificationChannel);
        // Every message reuses notification id 0, so a new message replaces the one still showing
        // instead of stacking beside it.
        manager.notify(0, builder);
    }
}
