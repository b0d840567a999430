/*
 * Sends each emitted value, cast to Throwable, to the host activity's handleError, only when it is
 * a BaseViewModelActivity.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorStateCollector<T>(
    private val fragment: ViewModelFragment<*, *>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val ex = value as Throwable
        (fragment.activity as? BaseViewModelActivity<*, *>)?.handleError(ex)
    }
}
