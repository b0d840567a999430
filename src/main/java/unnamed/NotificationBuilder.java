package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Builds a notification on a channel: icon and defaults are set on {@link #notification}, the
 * rest through the public fields and setters, as NotificationCompat.Builder takes them.
 */
public class NotificationBuilder {
    public final Notification notification = new Notification();
    public int color;
    public PendingIntent contentIntent;
    public int priority;
    public int visibility;
    private final Notification.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public void setTitle(CharSequence title) {
        builder.setContentTitle(title);
    }

    public void setText(CharSequence text) {
        builder.setContentText(text);
    }

    public void setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    public void setSound(Uri sound) {
        builder.setSound(sound);
    }

    public Notification build() {
        return builder.setSmallIcon(notification.icon).setDefaults(notification.defaults).setColor(color)
                .setContentIntent(contentIntent).setPriority(priority).setVisibility(visibility).build();
    }
}
