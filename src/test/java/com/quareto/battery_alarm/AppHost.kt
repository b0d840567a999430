/*
 * Sets up the host before launch, so the first screens already see a battery reading and granted
 * permissions. It then drives each hand-off by hand. The splash's delay is idled before its next
 * activity is built, and the service the app asked for is built and started because Robolectric
 * does not run started services on its own.
 */
package com.quareto.battery_alarm

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would (README: `mvn -B -q test -Dtest=AppHost`): the host's part only —
 * a battery reading (the sticky broadcast and BatteryManager's properties), the user's permission grant, the launcher from the manifest, starting what the
 * app asks to start — then prints the main screen and the service's notification and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Sticky, so receivers registered later still get this reading: level 76 of scale 100 is
        // 76%.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        )
        // Supplies the BatteryManager property reads, which the sticky intent does not cover.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_040_000)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launch)
        // 1500 ms covers the splash delay, which MainActivityTest places between 1400 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val main = start(shadowOf(splash).nextStartedActivity)
        // peek leaves the intent in the queue; it is null when nothing was started, and then no
        // service runs.
        shadowOf(app).peekNextStartedService()?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
                .create().startCommand(0, 1)
        }
        // Runs a little over a second of posted main-thread work, enough for a once-a-second
        // update to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

        println("Screen: ${main.javaClass.simpleName} (splash finished: ${splash.isFinishing})")
        printTexts(main.window.decorView)
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("Notification: ${it.notification.extras.getCharSequence("android.title")}")
        }
        val root = main.window.decorView
        // The width and height come from the layout done by setup(); a zero size would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality 100 has no effect; the target directory must already
        // exist for the stream to open.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume and makes the window visible, so the views are
        // measured and laid out.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun printTexts(view: View) {
        // Prints only text views that are shown, on screen and not empty; children are visited
        // depth-first in order.
        if (view is TextView && view.isShown && view.getGlobalVisibleRect(android.graphics.Rect()) && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
