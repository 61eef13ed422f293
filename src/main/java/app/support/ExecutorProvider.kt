package app.support

import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Dispatchers that observer collections run their calls on.
 */
object ExecutorProvider {

    /**
     * One background thread shared by every collection built with it, so their observers are
     * called one at a time, in submission order.
     */
    val defaultDispatcher: Dispatcher<Any, ExecutorService> =
        forExecutor(Executors.newSingleThreadExecutor { Thread(it, "observerDispatcher") })

    private val mainDispatcher: Dispatcher<Any, Executor> by kotlin.lazy {
        forHandler(DelayedRunner(Looper.getMainLooper()))
    }

    /**
     * Runs the calls on the main thread.
     */
    fun mainExecutor(): Dispatcher<Any, Executor> = mainDispatcher

    /**
     * Posts every task to [handler], so tasks run on the thread of its looper.
     */
    fun forHandler(handler: DelayedRunner): Dispatcher<Any, Executor> =
        Dispatcher(Executor { task -> handler.post(task) })

    fun <E : Executor> forExecutor(executor: E): Dispatcher<Any, E> = Dispatcher(executor)
}
