/*
 * A loading spinner dialog and a small builder for confirm dialogs: the caller fills a DialogSpec,
 * which is then turned into a shown AlertDialog.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/** The loading dialog: a spinner that can't be dismissed by the user. */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}

class DialogSpec {
    var title: String? = null
    /**
     * When null, OK just closes the dialog.
     */
    var onConfirm: (() -> Unit)? = null
}

/** Shows a dialog with the title that [build] sets; its OK button runs `onConfirm`. */
fun showDialog(activity: Activity, build: DialogSpec.() -> Unit): AlertDialog {
    val spec = DialogSpec().apply(build)
    // Cancel has no listener and only closes the dialog; the dialog is already showing when it is
    // returned.
    return AlertDialog.Builder(activity)
        .setTitle(spec.title)
        .setPositiveButton(android.R.string.ok) { _, _ -> spec.onConfirm?.invoke() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
