/*
 * Runs callbacks inline or posts them through a DelayedRunner bound to a looper; the main-looper
 * and "ioThread" runners are created lazily, on first access.
 */
package handlerutil

import android.os.HandlerThread
import android.os.Looper
import app.support.DelayedRunner

private val ioHandler by lazy(IoHandlerProvider)
val mainHandler by lazy(MainHandlerProvider)
/**
 * A null handler runs every function immediately in argument order; otherwise each function is
 * posted as its own task.
 */
fun dispatch(handler: DelayedRunner? = null, vararg functions: () -> Unit) {
    if (handler == null) {
        functions.forEach { function -> function() }
        return
    }

    functions.forEach { function -> handler.post { function() } }
}

fun runOnMainHandler(func: () -> Unit) = dispatch(mainHandler, func)
private object IoHandlerProvider : () -> DelayedRunner {
    override fun invoke(): DelayedRunner {
        val thread = HandlerThread("ioThread")
        // The thread is started first so that its looper exists.
        thread.start()
        val ioHandlerThreadLooper = thread.looper
        return DelayedRunner(ioHandlerThreadLooper)
    }
}

private object MainHandlerProvider : () -> DelayedRunner {
    override fun invoke(): DelayedRunner {
        val mainHandlerLooper = Looper.getMainLooper()
        return DelayedRunner(mainHandlerLooper)
    }
}
