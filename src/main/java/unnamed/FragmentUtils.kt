package unnamed

import android.view.View
import androidx.viewbinding.ViewBindings

typealias BindingBase = androidx.viewbinding.ViewBinding

fun <T : View> findChildViewById(rootView: View, id: Int): T? = ViewBindings.findChildViewById(rootView, id)

object FragmentUtils {
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? = ViewBindings.findChildViewById(rootView, id)
}
