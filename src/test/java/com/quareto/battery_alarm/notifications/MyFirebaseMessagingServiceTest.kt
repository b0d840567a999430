/*
 * Drives MyFirebaseMessagingService under Robolectric with hand-built RemoteMessages and inspects
 * the notification it posts: title, text, colour, channel, auto-cancel flag, the channel's sound
 * and the screen its tap opens. A message whose data holds the notification keys becomes a titled
 * notification. One carrying only plain data keys is still posted, but without title or text.
 */
package com.quareto.battery_alarm.notifications

import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import com.google.firebase.messaging.RemoteMessage
import com.quareto.battery_alarm.feature.MainActivity
import com.quareto.batteryhealth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a message from the given data pairs, hands it to a freshly created service and
     * returns what the shadow NotificationManager holds under id 0, the id the service is expected
     * to use.
     */
    private fun post(vararg data: Pair<String, String>): Notification {
        val message = RemoteMessage.Builder("1@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message.build())
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
    }

    @Test
    fun messageBecomesANotificationThatOpensTheMainScreen() {
        // The gcm.n. keys are the data form of a notification payload, and gcm.n.e set to 1 marks
        // the message as a notification.
        val n = post("gcm.n.e" to "1", "gcm.n.title" to "Charger", "gcm.n.body" to "Unplug now")
        assertEquals("Charger", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Unplug now", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getColor(R.color.C_2BCE6B), n.color)
        assertEquals(app.getString(R.string.default_notification_channel_id), n.channelId)
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags and Notification.FLAG_AUTO_CANCEL)
        // From Android 8 the channel carries the sound.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.sound)
        // contentIntent is a PendingIntent; its shadow keeps the Intent it wraps, whose component
        // must be MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun dataOnlyMessageHasNoTitleOrText() {
        // A bare title key is not read as a notification field, so nothing fills the title or
        // text.
        val n = post("title" to "Charger")
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
