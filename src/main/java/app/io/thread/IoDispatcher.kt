/*
 * Runs work on a background HandlerThread through a DelayedRunner, or on the main looper through a
 * second runner. The background thread starts when the object is initialised. getIoExecutor and
 * postToIo check that the thread is alive and, if not, start a new thread and replace the shared
 * executor before use.
 */
package app.io.thread

import android.os.HandlerThread
import android.os.Looper
import app.support.DelayedRunner

internal object IoDispatcher {
    private var ioThread = HandlerThread("ioThread").apply { start() }
    private var ioExecutor: DelayedRunner = createIoExecutor()
    /**
     * Created on the first postToLazyExecutor call and reused afterwards.
     */
    private val lazyExecutor = lazy { DelayedRunner(Looper.getMainLooper()) }

    fun getIoExecutor() = if (!ioThread.isAlive) createIoExecutor() else ioExecutor

    fun postToIo(func: () -> Unit) {
        val executor = if (!ioThread.isAlive) createIoExecutor() else ioExecutor
        runWithExecutor(executor, func)
    }

    // Without an executor the functions run directly on the calling thread.
    private fun runWithExecutor(executor: DelayedRunner?, vararg func: () -> Unit) {
        if (executor == null) {
            for (f in func) {
                f()
            }
            return
        }
        for (f in func) {
            executor.post { f() }
        }
    }

    private fun createIoExecutor(): DelayedRunner {
        val localThread =
            ioThread.takeIf { it.isAlive } ?: HandlerThread("ioThread").also {
                ioThread = it
                ioThread.start()
            }
        ioExecutor = DelayedRunner(localThread.looper)
        return ioExecutor
    }

    fun postToLazyExecutor(func: () -> Unit) {
        runWithExecutor(lazyExecutor.value, func)
    }
}
