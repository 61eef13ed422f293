package app.support

import android.os.Handler
import android.os.Looper

/**
 * Handler that runs work on the thread of its looper, now or after a delay. Without a looper it
 * uses the looper of the thread that creates it.
 */
open class DelayedRunner(looper: Looper) : Handler(looper) {

    constructor() : this(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * Removes the pending callbacks and messages posted with [token]; a null token removes all.
     */
    fun cancel(token: Any?) = removeCallbacksAndMessages(token)

    /**
     * Queues [block] to run on the looper's thread. Returns false when the looper is quitting.
     */
    fun submit(block: () -> Unit): Boolean = post(block)
}
