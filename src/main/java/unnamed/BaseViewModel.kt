/*
 * Gives every view model a loading flag and an error stream under two names each. Screens collect
 * them through onObserver, which ties collection to the started state of a lifecycle owner.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Base of the app's view models: the loading state and the errors that the screens show
 * (activities read them as `state` and `error`, fragments as `loadingState` and `errorState`).
 */
open class BaseViewModel : ViewModel() {
    val loadingState = MutableStateFlow(false)
    /**
     * With no replay, an error emitted while nothing collects is lost. The extra buffer of 8 lets
     * tryEmit succeed while up to 8 errors wait for slow collectors.
     */
    val errorChannel = MutableSharedFlow<Throwable>(extraBufferCapacity = 8)
    val errorState: Flow<Throwable> get() = errorChannel
    val state: Flow<Boolean> get() = loadingState
    val error: Flow<Throwable> get() = errorChannel
}

/** Collects the flow while [owner] is started and hands each value to [observer]. */
fun <T> Flow<T>.onObserver(owner: LifecycleOwner, observer: (T) -> Unit) {
    owner.lifecycleScope.launch {
        // Collection stops when the owner drops below STARTED and restarts on return; the loading
        // flag then redelivers its current value.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { collect { observer(it) } }
    }
}
