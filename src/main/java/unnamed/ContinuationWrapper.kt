/*
 * Continuation state for a suspending flow call: invokeSuspend saves the outcome, sets the label's
 * top bit, and re-enters FlowBlockCall.call with this object, resuming from the saved label.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow

internal class ContinuationWrapper<T>(
	completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

	var label: Int = 0
	var block: Function2<*, *, *>? = null
	var source: Flow<*>? = null
	var ref: Ref.ObjectRef<Any>? = null
	var result: Any? = null

	override fun invokeSuspend(result: Result<Any?>): Any? {
		this.result = result
		this.label = this.label or Int.MIN_VALUE
		return FlowBlockCall.call(null, null, this)
	}
}
