/*
 * Runs the stored suspend block with the given coroutine scope and the collector captured at
 * construction.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class CollectingCoroutine(
	private val block: suspend (CoroutineScope, FlowCollector<Any>) -> Unit,
	private val collector: FlowCollector<Any>,
) {

	suspend fun run(scope: CoroutineScope) {
		block(scope, collector)
	}
}
