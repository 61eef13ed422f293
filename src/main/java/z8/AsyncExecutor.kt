/*
 * Runs blocks on one lazily created single-thread executor whose thread is named coreAV. Callers
 * already on a thread with that name run the block inline.
 */
package z8

import app.support.Dispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AsyncExecutor {
    val executor: Dispatcher<Any, ExecutorService> by lazy { Dispatcher(
            Executors.newSingleThreadExecutor { Thread(it, threadName) }) }

    fun runOnCoreThread(block: () -> Unit) {
        if (Thread.currentThread().name == threadName) {
            block()
            return
        }
        executor.submit { invokeTask(block) }
    }

    fun <T> callOnCoreThread(block: () -> T): T {
        if (Thread.currentThread().name == threadName) {
            return block()
        }
        // Blocks until the task finishes. The inline branch above keeps the core thread from
        // waiting on its own queue.
        return executor.submit { invokeTaskResult(block) }.get() as T
    }

    private fun invokeTask(block: () -> Any?) = block()

    private fun invokeTaskResult(block: () -> Any?) = block()

    private const val threadName = "coreAV"
}
