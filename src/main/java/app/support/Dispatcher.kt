package app.support

import java.util.AbstractQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Completion service over [executor]. Callers wait on the future that submit returns, so finished
 * tasks are not kept for take or poll.
 */
class Dispatcher<V, E : Executor>(val executor: E) :
    ExecutorCompletionService<V>(executor, DiscardingQueue())

/**
 * Completion queue that accepts every finished task and holds none of them.
 */
private class DiscardingQueue<T> : AbstractQueue<T>(), BlockingQueue<T> {
    override fun iterator(): MutableIterator<T> = mutableListOf<T>().iterator()
    override val size: Int get() = 0
    override fun offer(element: T) = true
    override fun offer(element: T, timeout: Long, unit: TimeUnit) = true
    override fun put(element: T) = Unit
    override fun poll(): T? = null
    override fun poll(timeout: Long, unit: TimeUnit): T? = null
    override fun peek(): T? = null
    override fun take(): T = throw UnsupportedOperationException("Finished tasks are not kept")
    override fun remainingCapacity() = Int.MAX_VALUE
    override fun drainTo(c: MutableCollection<in T>) = 0
    override fun drainTo(c: MutableCollection<in T>, maxElements: Int) = 0
}
