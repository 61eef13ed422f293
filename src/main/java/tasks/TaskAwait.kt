/*
 * Suspends until a Task finishes. The coroutine then returns the result, rethrows the task's
 * exception, or is cancelled if the task was cancelled. A Task that is already complete is
 * answered without suspending. Otherwise a listener on DirectExecutor resumes the coroutine on the
 * thread that completes the task.
 */
package tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> Task<T>.await(): T {
    return awaitInternal(token = null)
}

private suspend fun <T> Task<T>.awaitInternal(token: CancellationTokenSource?): T {

    if (isComplete) {
        // The exception is checked before isCanceled, so a failed task throws its own exception
        // rather than CancellationException.
        exception?.let { throw it }

        return if (isCanceled) throw CancellationException(
            "Task $this was cancelled normally.",
        ) else result
    }

    return suspendCancellableCoroutine { cont ->
        this.addOnCompleteListener(
            DirectExecutor,
            OnCompleteListener { task ->
                if (task.exception == null) {
                    if (task.isCanceled)
                        cont.cancel()
                    else
                        cont.resume(task.result)
                } else {
                    cont.resumeWithException(task.exception as Exception)
                }
            },
        )

        // await always passes a null token, so with await, cancelling the coroutine never cancels
        // the Task.
        token?.let { source -> cont.invokeOnCancellation { source.cancel() } }
    }
}
