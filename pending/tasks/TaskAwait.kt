package tasks

import gd.b_2
import gd.f_2
import gd.l_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> l_2<T>.await(): T {
    return awaitInternal(token = null)
}

private suspend fun <T> l_2<T>.awaitInternal(token: b_2?): T {

    if (o()) {
        k()?.let { throw it }

        return if (n()) throw CancellationException(
            "Task $this was cancelled normally.",
        ) else l()
    }

    // The listener runs on DirectExecutor, so the coroutine resumes on whichever thread invokes
    // it.
    return suspendCancellableCoroutine { cont ->
        this.c(
            DirectExecutor,
            f_2 { task ->
                if (task.k() == null) {
                    if (task.n())
                        cont.cancel()
                    else
                        cont.resume(task.l())
                } else {
                    cont.resumeWithException(task.k() as Exception)
                }
            },
        )

        // Only a non-null token links coroutine cancellation back; await passes null, so none is
        // linked.
        token?.let { source -> cont.invokeOnCancellation { source.a() } }
    }
}
