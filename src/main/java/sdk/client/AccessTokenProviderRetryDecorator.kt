/*
 * Wraps another AccessTokenProvider with retries: each request runs in a coroutine, waits a delay
 * that grows with the attempt number, and asks the wrapped provider under a timeout. A failure or
 * a timeout calls provideAccessToken again. One attempt counter caps the retries and resets on
 * success, and all requests on this instance share it.
 */
package sdk.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class AccessTokenProviderRetryDecorator(
    private val accessTokenProvider: AccessTokenProvider?,
    private val maxAttempts: Int? = 4,
    private val retryDelay: Long? = 2000L,
    private val timeout: Long? = 15000L,
    scope: CoroutineScope? = null,
    dispatcher: CoroutineDispatcher? = null
) : AccessTokenProvider {

    /**
     * With a scope, a SupervisorJob child of that scope's Job runs on the dispatcher or Default;
     * without a scope, the dispatcher argument is ignored.
     */
    private var scope: CoroutineScope? = scope?.let { CoroutineScope(SupervisorJob(it.coroutineContext[Job]) + (dispatcher ?: Dispatchers.Default)) }
            ?: CoroutineScope(Dispatchers.Default)
    private var attemptCount = 0

    override fun provideAccessToken(userId: String, completion: Callback<String>) {
        scope!!.launch {
            val attempt = synchronized(this@AccessTokenProviderRetryDecorator) {
                // attemptCount++ yields the old value, so the default attempts are numbered 0 to
                // 3; the fifth call finds 4, resets the count to 0 and fails. A null maxAttempts
                // never stops retrying.
                if (maxAttempts != null && attemptCount == maxAttempts) {
                    attemptCount = 0
                    -1
                } else {
                    attemptCount++
                }
            }
            if (attempt < 0) {
                completion.onException(Exception("Unable to fetch access token!"))
                return@launch
            }
            // With the default timing, attempts 0 to 3 wait 0, 2000, 4000 and 6000 ms before
            // asking.
            delay(attempt * retryDelay!!)
            if (accessTokenProvider == null) {
                completion.onException(Exception("Unable to fetch access token, request canceled!"))
                return@launch
            }
            // The first of the answer and the timeout completes answered; the other is ignored.
            val answered = CompletableDeferred<Unit>()
            try {
                withTimeout(timeout!!) {
                    accessTokenProvider.provideAccessToken(userId, RetryCallback(completion, this@AccessTokenProviderRetryDecorator, userId, answered))
                    answered.await()
                }
            } catch (e: Throwable) {
                // A timeout or a throw from the provider retries only if RetryCallback has not
                // already answered.
                if (answered.complete(Unit)) provideAccessToken(userId, completion)
            }
        }
    }

    fun cancel() = scope?.coroutineContext?.cancel()

    private class RetryCallback internal constructor(
        private val callback: Callback<String>,
        private val outer: AccessTokenProviderRetryDecorator,
        private val userId: String,
        private val answered: CompletableDeferred<Unit>
    ) : Callback<String> {

        override fun onFailure(error: Throwable) {
            // onException reaches here through the Callback default, so exceptions retry too.
            if (answered.complete(Unit)) outer.provideAccessToken(userId, callback)
        }

        override fun success(data: String) {
            // Drops an answer that arrives after a timeout retry; a blank token fails without
            // retrying and without resetting the count.
            if (!answered.complete(Unit)) return
            if (data.isBlank()) {
                callback.onException(Exception("Access token must be not an empty string."))
                return
            }
            synchronized(outer) { outer.attemptCount = 0 }
            callback.success(data)
        }
    }
}
