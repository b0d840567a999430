package unnamed

class ChannelSendCoroutine(private val owner: jb0<Any, Any>) {

	suspend fun run() {
		val holder = owner.l
		val mutex = holder.a
		mutex.b()
		// The flow is built while holding the lock, then collected after releasing it
		val flow = try {
			val state = holder.b
			val source = n90.f(state.j)
			val onStart = tb0(state, null)
			dq(onStart, source)
		} finally {
			// Unlocks in finally, so a failure building the flow still releases the mutex.
			mutex.a(null)
		}
		jb0.a(owner, flow, r10.APPEND)
	}
}
