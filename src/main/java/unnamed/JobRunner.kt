/*
 * Suspends until the given job completes; returns immediately when the job is null.
 */
package unnamed

import kotlinx.coroutines.Job

internal class JobRunner(private val job: Job?) {

	suspend fun run() {
		job?.join()
	}
}
