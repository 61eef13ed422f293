/*
 * Base for context-run tasks that may read an intent, may be interrupted, and may return a Bundle.
 */
package app.task

import android.content.Context
import android.content.Intent
import android.os.Bundle

internal abstract class BackgroundTask {
    fun isReady(): Boolean = true
    open fun handleIntent(intent: Intent) {}
    @Throws(InterruptedException::class)
    abstract fun execute(context: Context): Bundle?
}
