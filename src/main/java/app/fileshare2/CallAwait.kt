package app.fileshare2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import okhttp3.Call

/**
 * Kotlin side of [CallAwaiter.awaitBody]: enqueues the call and suspends until its body has been
 * read as a string. The body is a String, so [T] is String at the call sites.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> Call.awaitBody(): T =
    suspendCoroutineUninterceptedOrReturn<String> { continuation ->
        CallAwaiter.awaitBody(this, continuation as Continuation<String>)
    } as T
