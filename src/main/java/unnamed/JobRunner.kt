package unnamed

internal class JobRunner(private val job: c0?) {

	suspend fun run() {
		// A null job makes run a no-op.
		job?.c()
	}
}
