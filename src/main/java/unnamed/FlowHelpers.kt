/*
 * Flow pieces for the search and home models. QueryEmitter hands on only queries that differ from
 * the last one. The home chain's stages each wrap a flow with an optional action. SharingJob feeds
 * a shared flow from its upstream, following the start and stop commands that the subscriber count
 * drives.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// The search model's helpers

/** The last query that [QueryEmitter] handed on. */
class QueryState {
    /**
     * Shared across collections, so a second collection skips a query equal to the last one handed
     * on before.
     */
    var last: String? = null
}

/** Hands on each query of [source] that differs from the one before. */
class QueryEmitter(val state: QueryState, val source: Flow<String>, completion: Any?) :
    suspend (FlowCollector<String>) -> Unit {
    /**
     * E.g. "a", "a", "b", "a" gives "a", "b", "a"; the first query always passes, because a String
     * never equals null.
     */
    override suspend fun invoke(collector: FlowCollector<String>) = source.collect {
        if (it != state.last) {
            state.last = it
            collector.emit(it)
        }
    }
}

// The home model's helpers: the stages of its upstream chain (a value or action not given leaves
// the values as they are) and the sharing of that chain with one replayed value.

class InitialTransform<T>(val initial: T?, val scope: CoroutineScope)

/** [flow], first handing on the transform's initial value when there is one. */
fun <T> chainFlow(flow: Flow<T>, transform: InitialTransform<T>) =
    flow.onStart { transform.initial?.let { emit(it) } }

class CollectTransform(val action: (suspend (Any?) -> Unit)?)

/** [flow] with [transform]'s action on each value, run in [context] when one is given. */
fun <T> TransformFlow(flow: Flow<T>, transform: CollectTransform, context: CoroutineContext?) =
    flow.onEach { transform.action?.invoke(it) }.flowOn(context ?: EmptyCoroutineContext)

class StartTransform(val action: (suspend () -> Unit)?, completion: Any?)

fun <T> StartFlow(transform: StartTransform, flow: Flow<T>) = flow.onStart { transform.action?.invoke() }

class ErrorTransform(val action: (suspend (Throwable) -> Unit)?, completion: Any?)

/** [flow] whose error goes to [transform]'s action, if any, and ends the flow. */
fun <T> ActionFlow(flow: Flow<T>, transform: ErrorTransform) = flow.catch { transform.action?.invoke(it) }

object ChannelDefaults {
    object settings {
        /** A buffered channel's capacity. */
        const val defaultCapacity = 64
    }
}

class SharingConfig(
    val upstream: Flow<Any?>,
    val extraBufferCapacity: Int,
    val onBufferOverflow: BufferOverflow,
    val context: CoroutineContext,
)

/** Marks a sharing without an initial value. */
val sharingNoValue = Any()

/** Feeds [shared] from [upstream] while [started] commands it; a reset falls back to [initialValue]. */
class SharingJob(
    val started: SharingStarted,
    val upstream: Flow<Any?>,
    val shared: MutableSharedFlow<Any?>,
    val initialValue: Any?,
    completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        started.command(shared.subscriptionCount).distinctUntilChanged().collectLatest {
            when (it) {
                // The shared flow is itself the collector; emit suspends when its buffer is full,
                // unless set to drop.
                SharingCommand.START -> upstream.collect(shared)
                SharingCommand.STOP -> {}
                SharingCommand.STOP_AND_RESET_REPLAY_CACHE ->
                    if (initialValue === sharingNoValue) shared.resetReplayCache() else shared.tryEmit(initialValue)
            }
        }
}
