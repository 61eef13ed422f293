/*
 * Tracks one user's authentication state in a state flow and fetches access tokens from the
 * injected provider, with retries. requestNewToken raises retryCount, resets attemptCount and
 * drives requestToken. requestToken retries through newAuthenticateAttempt until a token arrives
 * or four provider calls have failed. Each attempt waits, moves the state to Refreshing or
 * Started, and calls the provider under a 15-second timeout. markIdle, reset and fail clear both
 * counters, and applyTerms moves the state to RequiringTerms.
 */
package app.callclient

import app.auth.AuthClient
import app.auth.AuthClient.AuthState
import app.networking.models.Terms
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.PriorityLogger
import java.util.Date
import kotlin.coroutines.resume

data class CallClientSession(
  override val userId: String,
  override val accessTokenProvider: suspend (expiresOn: Date) -> Result<String>,
  private val scope: CoroutineScope,
  val logger: PriorityLogger?,
) : AuthClient {

  /**
   * Set by applyTerms and cleared only by reset; markIdle and fail leave it in place.
   */
  var terms: UdtcSessionTerms? = null
    private set

  /**
   * Counts requestNewToken calls since the last markIdle, reset or fail, and is carried in the
   * Started, Refreshing and RequiringTerms states.
   */
  private var retryCount = 0
  /**
   * Counts provider calls within the current request; requestToken stops once it reaches 4.
   */
  private var attemptCount = 0

  fun markIdle() {
    state.value = AuthState.Authenticated
    logger?.verbose(256, message = "Changed state to: ${state.value}")
    attemptCount = 0
    retryCount = 0
  }

  fun reset() {
    state.value = AuthState.Unauthenticated
    logger?.warn(256, message = "Changed state to: ${state.value}")
    attemptCount = 0
    retryCount = 0
    terms = null
  }

  fun applyTerms(terms: Terms) {
    // When the terms have no consent entry, nothing changes: neither the state nor the stored
    // terms.
    val sdkTerm = terms.userDataTreatmentConsent?.let {
      UdtcSessionTerms(
        titleFieldText = it.title,
        bodyFieldText = it.body,
        agreeButtonText = it.agree,
        disagreeButtonText = it.disagree,
      )
    } ?: return
    this.terms = sdkTerm
    state.value = AuthState.Authenticating.RequiringTerms(retryCount, arrayOf(sdkTerm))
    logger?.warn(256, message = "Changed state to: ${state.value}")
  }

  /**
   * attemptCount is read before newAuthenticateAttempt increments it, so the four attempts wait 0,
   * 2000, 4000 and 6000 ms.
   */
  private val retryDelay get() = 2000L * attemptCount

  fun fail(reason: String) {
    state.value = AuthState.Unauthenticated.Failed(reason)
    logger?.warn(256, message = "Changed state to: ${state.value}")
    attemptCount = 0
    retryCount = 0
  }

  /**
   * Works out to retryCount times 3000 ms, capped at 15000. For example, retryCount 3 gives 9000
   * ms, and 5 or more gives 15000 ms.
   */
  fun backoffDelay(): Long {
    return (2000L * retryCount * 1.5).coerceAtMost(15000.0).toLong()
  }

  override val state: MutableStateFlow<AuthState> = MutableStateFlow(AuthState.Unauthenticated)
  override val accessToken = MutableStateFlow<String?>(null)
  /**
   * Holds the deferred of the latest requestNewToken call, so a newer call can cancel the older
   * one's awaiter.
   */
  private var pendingToken: CompletableDeferred<Result<String>>? = null

  private suspend fun newAuthenticateAttempt(block: suspend () -> Unit) {
    delay(retryDelay)
    attemptCount++
    if (state.value !is AuthState.Authenticated.Refreshing) {
      state.value = if (state.value is AuthState.Authenticated) {
        AuthState.Authenticated.Refreshing(retryCount)
      } else {
        AuthState.Authenticating.Started(retryCount)
      }
    }
    logger?.verbose(256, message = "ClientSession changed state to: ${state.value}")
    block()
  }

  private suspend fun requestToken(deferred: CompletableDeferred<Result<String>>) {
    // Checked before each attempt, so four failed provider calls complete the deferred with a
    // failure.
    if (attemptCount == 4) {
      logger?.verbose(256, message = "Unable to fetch access token with error because max attempts are reached")
      deferred.complete(Result.failure(IllegalStateException("AccessToken provider, too many retries")))
      return
    }
    logger?.verbose(256, message = "Requesting new client session token ...")
    newAuthenticateAttempt {
      val token = requestTokenWithTimeOut(15000L)
      token.onSuccess { tokenValue ->
        accessToken.value = tokenValue
        logger?.verbose(256, message = "Access token fetched successfully")
        deferred.complete(Result.success(tokenValue))
      }
      token.onFailure {
        logger?.warn(256, message = "Unable to fetch access token with error: ${it.message}")
        // Retries recursively with the same deferred, nested inside the failed attempt's block.
        requestToken(deferred)
      }
    }
  }

  // The provider runs in a child of the timeout scope, so it is cancelled when the timeout expires.
  private suspend fun requestTokenWithTimeOut(timeout: Long): Result<String> {
    // A timeout yields null, which becomes a failure and so counts as a failed attempt.
    return withTimeoutOrNull(timeout) {
      suspendCancellableCoroutine { continuation ->
        launch {
          continuation.resume(accessTokenProvider(Date()))
        }
      }
    } ?: Result.failure(IllegalStateException("Request timed out"))
  }

  suspend fun requestNewToken(): Result<String> {
    pendingToken?.cancel()
    retryCount++
    val completableDeferred = CompletableDeferred<Result<String>>()
    pendingToken = completableDeferred
    // Resetting gives each new request four tries, with the first one starting without delay.
    attemptCount = 0
    requestToken(completableDeferred)
    return completableDeferred.await()
  }

  /**
   * Consent term shown to the user; acknowledge sets the accepted flow to true.
   */
  class UdtcSessionTerms(
    override val titleFieldText: String,
    override val bodyFieldText: String,
    override val agreeButtonText: String,
    override val disagreeButtonText: String,
  ) : AuthState.Authenticating.RequiringTerms.Term {
    override val name: String = "user_data_treatment_consent"
    private val _accepted = MutableStateFlow(false)
    val accepted: StateFlow<Boolean> = _accepted
    override fun acknowledge() {
      _accepted.value = true
    }

    /**
     * Equality and hashCode use only the four text fields and ignore accepted.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is UdtcSessionTerms) return false
      if (titleFieldText != other.titleFieldText) return false
      if (bodyFieldText != other.bodyFieldText) return false
      if (agreeButtonText != other.agreeButtonText) return false
      if (disagreeButtonText != other.disagreeButtonText) return false
      return true
    }

    override fun hashCode(): Int {
      var result = titleFieldText.hashCode()
      result = 31 * result + bodyFieldText.hashCode()
      result = 31 * result + agreeButtonText.hashCode()
      result = 31 * result + disagreeButtonText.hashCode()
      return result
    }

    override fun toString(): String {
      return "CallClientUDTCSessionTerms(titleFieldText=$titleFieldText, bodyFieldText=$bodyFieldText, agreeButtonText=$agreeButtonText, disagreeButtonText=$disagreeButtonText)"
    }
  }
}
