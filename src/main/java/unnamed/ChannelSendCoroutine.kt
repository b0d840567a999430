package unnamed

import androidx.paging.LoadType
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onStart

class ChannelSendCoroutine(private val owner: PageFetcherSnapshot<Any, Any>) {

	suspend fun run() {
		val holder = owner.stateHolder
		val mutex = holder.lock
		mutex.lock()
		// The flow is built while holding the lock, then collected after releasing it
		val flow = try {
			val state = holder.state
			val source = state.appendGenerationIds.consumeAsFlow()
			val onStart = SendAppendGenerationId(state, null)
			source.onStart(onStart)
		} finally {
			// Unlocks in finally, so a failure building the flow still releases the mutex.
			mutex.unlock(null)
		}
		PageFetcherSnapshot.collectAsHints(owner, flow, LoadType.APPEND)
	}
}
