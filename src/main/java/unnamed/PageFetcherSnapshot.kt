/*
 * Keeps an append-generation state guarded by a mutex, together with a hint callback.
 * collectAsHints passes every value of a flow to that callback, tagged with a load type.
 * SendAppendGenerationId pushes the current generation id into the state's channel.
 */
package unnamed

import androidx.paging.LoadType
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.sync.Mutex

/**
 * Owner of a state under a lock ([stateHolder]); the flows it collects give [onHint] their values
 * with a load type. Paging's class of this name is internal to that library.
 */
class PageFetcherSnapshot<K, V>(val stateHolder: Holder, private val onHint: (LoadType, Any?) -> Unit) {

	/** The [lock] and the [state] that it guards. */
	class Holder(val lock: Mutex = Mutex(), val state: State = State())

	/** The current append generation [appendGenerationId] and the channel that carries those ids. */
	open class State {
		/**
		 * CONFLATED keeps only the newest id not yet received, so a reader that falls behind sees
		 * the latest generation rather than each one.
		 */
		open val appendGenerationIds = Channel<Int>(Channel.CONFLATED)
		var appendGenerationId = 0
	}

	companion object {
		/** Collects [flow], giving each value to [owner] as a hint of [type]. */
		suspend fun collectAsHints(owner: PageFetcherSnapshot<*, *>, flow: Flow<*>, type: LoadType) =
			flow.collect { owner.onHint(type, it) }
	}
}

/** The start of a flow over [state]'s channel: sends the current append generation into it. */
class SendAppendGenerationId(private val state: PageFetcherSnapshot.State, completion: Continuation<Unit>?) :
	suspend (FlowCollector<Int>) -> Unit {
	override suspend fun invoke(collector: FlowCollector<Int>) {
		// trySend on a conflated channel never suspends; it replaces any id that is still waiting.
		state.appendGenerationIds.trySend(state.appendGenerationId)
	}
}
