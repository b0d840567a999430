package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.sync.Mutex

/** Owner of a state under a lock ([l]); the flows it collects give [onHint] their values with a load type. */
class jb0<K, V>(val l: Holder, private val onHint: (r10, Any?) -> Unit) {

	/** The lock [a] and the state [b] that it guards. */
	class Holder(val a: Mutex = Mutex(), val b: State = State())

	/** The current generation [id] and the channel [j] that carries ids. */
	open class State {
		open val j = Channel<Int>(Channel.CONFLATED)
		var id = 0
	}

	companion object {
		/** Collects [flow], giving each value to [owner] as a hint of [type]. */
		suspend fun a(owner: jb0<*, *>, flow: Flow<*>, type: r10) = flow.collect { owner.onHint(type, it) }
	}
}

/** The start of a flow over [state]'s channel: sends the current id into it. */
class tb0(private val state: jb0.State, completion: Continuation<Unit>?) : suspend (FlowCollector<Int>) -> Unit {
	override suspend fun invoke(collector: FlowCollector<Int>) {
		state.j.trySend(state.id)
	}
}

/** Load types. */
enum class r10 { APPEND }
