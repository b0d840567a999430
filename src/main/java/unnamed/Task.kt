package unnamed

/** A unit of work that an [EventLoop] queues and runs. */
fun interface Task<T> : Runnable
