/*
 * Hand-written coroutine state machines. A resume runs one step, and the result goes to the
 * caller's continuation unless the step suspended. FlowBlockCall both starts a block on a flow
 * and, when re-entered with a resumed wrapper, hands back the result stored in it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow

/** A resumable state machine: a resume runs [invokeSuspend] and, unless it suspended again, resumes [completion]. */
abstract class ContinuationImpl(private val completion: Continuation<Any?>?) : Continuation<Any?> {
	/**
	 * Borrows the caller's context; a null completion fails here.
	 */
	override val context: CoroutineContext get() = completion!!.context

	protected abstract fun invokeSuspend(result: Result<Any?>): Any?

	override fun resumeWith(result: Result<Any?>) {
		// A thrown exception becomes a failed result, so it reaches the completion instead of
		// escaping resumeWith.
		val outcome = runCatching { invokeSuspend(result) }
		// COROUTINE_SUSPENDED means another resume will come later, so the completion isn't
		// resumed yet.
		if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
	}
}

object FlowBlockCall {
	/**
	 * The state machine of `suspend fun call(block, source) = block(source)`. A [ContinuationWrapper]
	 * with the sign bit set is this call resumed: its result is the block's.
	 */
	@Suppress("UNCHECKED_CAST")
	fun call(block: Function2<*, *, *>?, source: Flow<*>?, completion: Continuation<Any?>): Any? {
		if (completion is ContinuationWrapper<*> && completion.label < 0) {
			// Clearing the sign bit marks the resume as used, e.g. 0x80000001 becomes 1.
			completion.label = completion.label and Int.MAX_VALUE
			return (completion.result as Result<Any?>).getOrThrow()
		}
		val cont = ContinuationWrapper<Any?>(completion)
		cont.block = block
		cont.source = source
		cont.label = 1
		// Runs the block in the caller's thread; the value is either the block's result or
		// COROUTINE_SUSPENDED, and after a suspension the wrapper is resumed later.
		return (block as suspend (Flow<*>?) -> Any?).startCoroutineUninterceptedOrReturn(source, cont)
	}
}
