package unnamed

import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onStart

class ChannelSendCoroutine(private val owner: jb0<Any, Any>) {

	suspend fun run() {
		val holder = owner.l
		val mutex = holder.a
		mutex.lock()
		// The flow is built while holding the lock, then collected after releasing it
		val flow = try {
			val state = holder.b
			val source = state.j.consumeAsFlow()
			val onStart = tb0(state, null)
			source.onStart(onStart)
		} finally {
			// Unlocks in finally, so a failure building the flow still releases the mutex.
			mutex.unlock(null)
		}
		jb0.a(owner, flow, r10.APPEND)
	}
}
