package unnamed

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Dispatcher that keeps a use count and a queue of tasks that it runs one at a time.
 */
@Suppress("PublicApiImplicitType")
abstract class EventLoop : CoroutineDispatcher() {
    /**
     * Use count; an unconfined use counts as 2^32, any other use as 1.
     */
    var useCount: Long = 0
    var shutdownRequested: Boolean = false
    var taskQueue: ArrayDeque<Task<*>>? = null

    /**
     * Decrements the use count and, once it is no longer positive, shuts down if shutdown was requested.
     */
    fun decrementUseCount(unconfined: Boolean) {
        useCount -= useCountDelta(unconfined)
        // Shutdown runs at zero or below, so an extra decrement still triggers it.
        if (useCount > 0) return
        if (shutdownRequested) shutdown()
    }

    /**
     * Called when the use count drops to zero after shutdown was requested. Does nothing by default.
     */
    open fun shutdown() {
        /* nothing to do */
    }

    /**
     * Runs the next queued task.
     * Returns 0 if a task was run, [Long.MAX_VALUE] if there was none.
     */
    open fun nextEventTime(): Long {
        // This runs a task as a side effect, so callers looping on it get 0 until the queue is
        // empty.
        if (!processNextTask()) return Long.MAX_VALUE
        return 0
    }

    /**
     * One unconfined use plus three other uses gives 4294967299. The unconfined check stays true
     * until that unconfined use is removed.
     */
    fun useCountDelta(unconfined: Boolean) =
            if (unconfined) 4294967296L else 1L

    /**
     * Returns `true` while at least one unconfined use is counted.
     */
    fun isUnconfinedLoopActive() = useCount >= useCountDelta(unconfined = true)

    /**
     * Increments the use count. A use that is not unconfined also requests shutdown
     * for when the count drops back to zero.
     */
    fun incrementUseCount(unconfined: Boolean) {
        useCount += useCountDelta(unconfined)
        // Nothing in this class clears the flag, so once set, every later drop to zero calls
        // shutdown.
        if (!unconfined) shutdownRequested = true
    }

    /**
     * Adds a task to the end of the queue, creating the queue on first use.
     */
    fun enqueueTask(task: Task<*>) {
        if (taskQueue == null) taskQueue = ArrayDeque()
        taskQueue!!.addLast(task)
    }

    /**
     * Removes the next task from the queue, and runs it.
     * @return Whether a task was run
     */
    fun processNextTask(): Boolean {
        // No queue yet means nothing was ever enqueued.
        val queue = taskQueue ?: return false

        // take the first one (from the front)
        val task = queue.removeFirstOrNull() ?: return false

        // The task is removed before it runs, so a throwing task is not retried, and tasks it
        // enqueues go to the back.
        task.run()

        return true
    }
}
