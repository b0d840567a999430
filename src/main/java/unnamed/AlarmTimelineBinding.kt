/*
 * Holds the alarm timeline layout's views, a seek bar and two text views, with the constraint
 * layout as its root.
 */
package unnamed

import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding

class AlarmTimelineBinding(
    private val rootView: ConstraintLayout,
    @JvmField val seekBar: SeekBar,
    @JvmField val tvPercent: AppCompatTextView,
    @JvmField val tvTitle: AppCompatTextView,
) : ViewBinding {
    override fun getRoot() = rootView
}
