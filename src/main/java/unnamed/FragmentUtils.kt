/*
 * Small screen helpers: padding a view by the system bars, showing a long toast from a message
 * builder, and logging under one tag.
 */
package unnamed

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Pads the view by the system bars. */
fun applyWindowInsets(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Replaces any padding the view had, each time new insets arrive.
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Returned unconsumed, so child views still receive the insets.
        insets
    }
}

object FragmentUtils {
    class Message {
        var message: String? = null
    }

    /** Shows the message that [build] sets. */
    fun showMessage(activity: Activity, build: (Message) -> Unit) {
        Toast.makeText(activity, Message().also(build).message, Toast.LENGTH_LONG).show()
    }
}

object Logger {
    /**
     * Both log methods use the same tag, so one filter shows all of them.
     */
    fun e(message: String) = Log.e("BatteryHealth", message)

    fun log(message: String) = Log.d("BatteryHealth", message)
}
