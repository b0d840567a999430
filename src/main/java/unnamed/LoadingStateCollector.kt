/*
 * Sends each emitted value, cast to Boolean, to the host activity's toggleProgress, only when it
 * is a BaseViewModelActivity.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector<T>(
    private val fragment: ViewModelFragment<*, *>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val show = value as Boolean
        (fragment.activity as? BaseViewModelActivity<*, *>)?.toggleProgress(show)
    }
}
