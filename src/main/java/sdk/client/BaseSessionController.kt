package sdk.client

import app.retry.RetryPolicy
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base of the session controllers: start() connects and stop() ends the session; access tokens for
 * [userAlias] come from [accessTokenProvider], and after a failed fetch the next one waits as
 * [retryPolicy] computes. Tokens and errors that arrive after stop() are dropped.
 */
abstract class BaseSessionController(
    protected val userAlias: String,
    private val accessTokenProvider: AccessTokenProvider,
    protected val retryPolicy: RetryPolicy,
    scope: CoroutineScope? = null,
    private val dispatcher: CoroutineDispatcher? = null,
) : SessionController {

    protected abstract val logTag: String

    protected var retryCount: Int = 0

    @Volatile
    private var started = false
    private var failedFetches = 0
    private var tokenJob: Job? = null
    private val scope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    protected abstract fun connect()
    protected abstract fun onStop()
    protected abstract fun updateAccessToken(token: String)
    protected abstract fun onAccessTokenError(error: Throwable)

    /** True from start() until stop(). */
    protected fun isResumeRequested(): Boolean = started

    override fun start() {
        if (started) return
        started = true
        connect()
    }

    override fun stop() {
        started = false
        tokenJob?.cancel()
        tokenJob = null
        onStop()
    }

    /**
     * Fetches a token for [userAlias] (after the retry delay when the last fetches failed) and
     * hands it to updateAccessToken, or the error to onAccessTokenError.
     */
    protected fun requestAccessToken() {
        if (!started) return
        tokenJob?.cancel()
        tokenJob = scope.launch(dispatcher ?: EmptyCoroutineContext) {
            if (failedFetches > 0) delay(retryPolicy.computeDelay(failedFetches))
            accessTokenProvider.provideAccessToken(userAlias, object : Callback<String> {
                override fun success(data: String) {
                    if (!started) return
                    failedFetches = 0
                    updateAccessToken(data)
                }

                override fun onFailure(error: Throwable) {
                    if (!started) return
                    failedFetches += 1
                    onAccessTokenError(error)
                }
            })
        }
    }
}
