/*
 * Robolectric tests of the main screen. They cover the splash timing, the pager and bottom
 * navigation kept in step, back handling, the usage-access dialog, and how the view model's
 * loading flag and errors reach the screen. Each test starts with notification permissions granted
 * and a battery level of 76.
 */
package com.quareto.battery_alarm.feature

import android.Manifest.permission.FOREGROUND_SERVICE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AppOpsManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.quareto.battery_alarm.feature.splash.SplashActivity
import com.quareto.batteryhealth.R
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import unnamed.sendBattery
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun hostGrantsAndReportsBattery() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS, FOREGROUND_SERVICE)
        sendBattery(76)
    }

    @Test
    fun splashOpensMainAfterItsDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Not finishing at 1400 ms but finished by 1500 ms, so the splash delay lies between the
        // two.
        looper.idleFor(Duration.ofMillis(1400))
        assertFalse(splash.isFinishing)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun navigationPagesBackAndUsageDialog() {
        val app = RuntimeEnvironment.getApplication()
        // MODE_IGNORED for usage stats means access is not granted, which makes the main screen
        // show its dialog on setup.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = activity.binding
        // usage access is not granted: the dialog's confirm opens the system settings
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // NavItemSelectedListener moves the pager, and nav_setting maps to page 1.
        b.bottomNav.selectedItemId = R.id.nav_setting
        assertEquals(1, b.viewPager.currentItem)
        // PageChangeListener checks the menu item at the new page's index.
        b.viewPager.currentItem = 0
        assertEquals(R.id.nav_battery, b.bottomNav.selectedItemId)

        b.viewPager.setCurrentItem(1, false)
        // Back on the settings page returns to page 0 and keeps the activity open; back on page 0
        // finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, b.viewPager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingStateAndErrorsReachTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = activity.viewModelLazy.value
        // Each value is set and then the looper is idled, so the screen's collector applies it.
        model.loadingState.value = true
        looper.idle()
        assertTrue(activity.progressDialog!!.isShowing)
        model.loadingState.value = false
        looper.idle()
        assertFalse(activity.progressDialog!!.isShowing)

        // tryEmit sends without suspending, and the error's message becomes the toast.
        model.errorChannel.tryEmit(IllegalStateException("boom"))
        looper.idle()
        assertEquals("boom", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun handleErrorReadsTheHttpErrorBody() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Builds a 401 HttpException whose error body is the given text.
        fun http(body: String) = HttpException(Response.error<Any>(401, body.toResponseBody()))

        // The toast takes "message" from the JSON body when it is present, and "error" otherwise.
        activity.handleError(http("""{"message":"Session expired","error_code":"401"}"""))
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast())
        activity.handleError(http("""{"error":"Bad request"}"""))
        assertEquals("Bad request", ShadowToast.getTextOfLatestToast())
        // an unreadable body and an error without a message fall back to the throwable's message
        activity.handleError(http("not json"))
        // HttpException's message is "HTTP " plus the code and the response message, which
        // Response.error sets to "Response.error()".
        assertEquals("HTTP 401 Response.error()", ShadowToast.getTextOfLatestToast())
        activity.handleError(RuntimeException())
        // A throwable without a message shows "Unknown".
        assertEquals("Unknown", ShadowToast.getTextOfLatestToast())
    }
}
