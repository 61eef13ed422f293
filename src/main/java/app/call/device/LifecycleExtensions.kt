/*
 * Runs onResumed once, on the first resume, by cancelling its own job first.
 */
package app.call.device

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job

fun LifecycleCoroutineScope.launchWhenResumedOnce(onResumed: () -> Unit) {
    var job: Job? = null
    job = launchWhenResumed {
        job!!.cancel()
        onResumed()
    }
}
