/*
 * Resolves user details for lists of aliases, caching them per alias and choosing among a
 * configured video client, a remote provider tied to the current call and a local provider.
 * fetchUsersDetails runs on one single-thread coroutine scope under a mutex. It answers aliases
 * already cached, asks providers for the rest, and falls back in turn while nothing comes back.
 * Each provider call parks a continuation under the request alias in pendingRequests and resumes
 * it from the provider's callback, so cancelPendingRequest has to follow each attempt to free that
 * key. Details flagged remote are kept as pending details, the rest as the entry's main details.
 */
package app.user.contacts

import app.call.CallModuleImpl
import app.callclient.CallClient2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import sdk.client.SdkCore
import sdk.client.Callback

object UserContactManager {
    private var cachedProvider: RemoteUserDetailsProvider? = null
    private val userDetailsStore = UserDetailsCache()
    private val settings = SdkCore.getInstance()
    private val lazyProvider = lazy { LocalUserDetailsProvider() }
    /**
     * Continuations waiting on a provider callback, keyed by the request alias rather than the
     * looked-up aliases, with at most one per key.
     */
    private val pendingRequests = mutableMapOf<String, CancellableContinuation<Iterable<UserDetails>>>()
    private var pendingCallback: Callback<Iterable<UserDetails>>? = null
    /**
     * One thread backs scope, so fetches and cache clearing launched on it never run in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(executor.asCoroutineDispatcher())
    private val fetchLock = Mutex()

    /**
     * Precedence is the configured video client, then the remote provider for the current call,
     * then the local provider, which is created on first use.
     */
    private val userDetailsProvider: UserDetailsProvider
        get() = settings.videoClient ?: cachedUserDetailsProvider ?: getLazyProvider()

    /**
     * Reuses the cached remote provider while it still belongs to the current call,
     * otherwise creates a new one for the current call (or none if there is no call client or no current call).
     */
    private val cachedUserDetailsProvider: RemoteUserDetailsProvider?
        get() {
            cachedProvider?.takeIf { it.contacts == findProviderFromSettings()?.currentCall }?.let { return it }
            cachedProvider = findProviderFromSettings()?.currentCall?.let { RemoteUserDetailsProvider(it) }
            return cachedProvider
        }

    /**
     * Suspends until the provider calls back. If the key already has a waiting request, no load
     * starts and this call waits until it is cancelled, such as by the caller's timeout. onFailure
     * resumes nothing, so a failed load also ends only by timeout or cancellation.
     */
    private suspend fun requestPendingDetails(userAlias: String, action: (Callback<Iterable<UserDetails>>) -> Unit): Iterable<UserDetails> {
        return suspendCancellableCoroutine { continuation ->
            if (!pendingRequests.containsKey(userAlias)) {
                pendingRequests[userAlias] = continuation
                pendingCallback = object : Callback<Iterable<UserDetails>> {
                    override fun onFailure(error: Throwable) {
                    }

                    override fun success(data: Iterable<UserDetails>) {
                        if (!continuation.isCancelled && pendingRequests.containsKey(userAlias)) {
                            continuation.resume(data)
                            // Removes the entry after resuming, and cancelling an already resumed
                            // continuation has no effect.
                            cancelPendingRequest(userAlias)
                        }
                    }
                }
                action.invoke(pendingCallback!!)
            }
        }
    }

    /**
     * Requests the details of [userAliases] from [provider], giving up after [timeout] milliseconds.
     * Aliases missing from the response get empty details.
     */
    private suspend fun fetchUserDetailsWithTimeout(provider: UserDetailsProvider?, userAlias: String, userAliases: List<String>, timeout: Long): List<UserDetails>? = provider?.let { withTimeoutOrNull(timeout) {
        // If the response holds an alias twice, toMap keeps the last one.
        val fetchedDetails = requestPendingDetails(userAlias) { cb -> provider.loadUserDetails(userAliases, cb) }.map { it.userAlias to it }.toMap()
        userAliases.map { fetchedDetails[it] ?: UserDetails(it) }
    } }

    private fun getOrCreateUserEntry(userAlias: String): SessionUserDetails = userDetailsStore.cache.getOrPut(userAlias) { SessionUserDetails(userAlias) }

    private fun storeUserDetails(fetchedUserDetails: Iterable<UserDetails>) {
        fetchedUserDetails.forEach { userDetails ->
            getOrCreateUserEntry(userDetails.userAlias).apply {
                // The entry is still created for empty details; only its stored values are left as
                // they were.
                if (userDetails.isEmpty) return@forEach
                if (userDetails.isRemote) pendingDetails = userDetails else details = userDetails
            }
        }
    }

    private fun findProviderFromSettings(): CallClient2? = (SdkCore.getInstance().httpClient as? CallModuleImpl)?.callClient

    private fun getLazyProvider(): UserDetailsProvider = lazyProvider.value

    // The cached remote provider backs up the configured one; otherwise the local provider is used.
    private fun getFallbackUserDetailsProvider() = if (userDetailsProvider != cachedUserDetailsProvider && settings.videoClient.let { it != null && userDetailsProvider == it }) {
        cachedUserDetailsProvider
    } else {
        getLazyProvider()
    }

    suspend fun fetchUsersDetails(userAlias: String, userAliases: List<String>, timeout: Long): Iterable<UserDetails> =
        suspendCancellableCoroutine { continuation ->
            // One fetch at a time: a second fetch for the same request would find the first one's
            // pending entry, start no load, and its cleanup would cancel the first one's request.
            scope.launch { fetchLock.withLock {
                val resolvedUserDetails = mutableListOf<UserDetails>()
                // An alias counts as known only through the cache field the current provider
                // fills: main details for the video client, pending details for the remote
                // provider. With the local provider every alias is fetched again.
                val knownUserAliases = userAliases.filter {
                    getOrCreateUserEntry(it).run {
                        val provider = userDetailsProvider
                        if (provider == settings.videoClient) details != null else provider == cachedUserDetailsProvider && pendingDetails != null
                    }
                }
                val unknownUserAliases = userAliases - knownUserAliases.toSet()
                if (unknownUserAliases.isNotEmpty()) {
                    // Freeing the key after each attempt lets the next attempt register. A
                    // timed-out attempt adds nothing and counts as empty.
                    resolvedUserDetails += fetchUserDetailsWithTimeout(userDetailsProvider, userAlias, unknownUserAliases, timeout).orEmpty()
                    cancelPendingRequest(userAlias)

                    if (resolvedUserDetails.isEmpty()) {
                        val fetchedFallbackDetails = fetchUserDetailsWithTimeout(getFallbackUserDetailsProvider(), userAlias, unknownUserAliases, timeout)
                        // Fallback results are flagged remote only when the primary is the remote
                        // provider, so they are stored as pending details.
                        if (userDetailsProvider == cachedUserDetailsProvider) {
                            fetchedFallbackDetails?.forEach { it.isRemote = true }
                        }
                        resolvedUserDetails += fetchedFallbackDetails.orEmpty()
                        cancelPendingRequest(userAlias)
                    }

                    if (resolvedUserDetails.isEmpty()) {
                        // Last resort is the local provider, which may already have been tried as
                        // the fallback.
                        val fetchedFallbackDetails = fetchUserDetailsWithTimeout(getLazyProvider(), userAlias, unknownUserAliases, timeout)
                        if (getFallbackUserDetailsProvider() == cachedUserDetailsProvider) {
                            fetchedFallbackDetails?.forEach { it.isRemote = true }
                        }
                        resolvedUserDetails += fetchedFallbackDetails.orEmpty()
                        cancelPendingRequest(userAlias)
                    }

                    // Only fetched details are stored, because known ones are already in the
                    // cache.
                    storeUserDetails(resolvedUserDetails)
                }

                // The result lists fetched aliases first and known ones after, not in the order
                // given.
                resolvedUserDetails += knownUserAliases.map { getOrCreateUserEntry(it).run { details ?: pendingDetails ?: UserDetails(it) } }
                continuation.resume(resolvedUserDetails)
            } }
        }

    fun cancelPendingRequest(userAlias: String) {
        pendingCallback = null
        // Cancelling ends the wait of any caller still suspended in requestPendingDetails for this
        // key.
        pendingRequests[userAlias]?.cancel()
        pendingRequests.remove(userAlias)
    }

    fun updateUserDetails(userDetails: UserDetails) {
        getOrCreateUserEntry(userDetails.userAlias).also {
            // Unlike a fetch, this also stores empty details, replacing what the entry held.
            if (userDetails.isRemote) it.pendingDetails = userDetails else it.details = userDetails
        }
    }

    fun clearCache() {
        cachedProvider = null
        pendingCallback = null
        // Cancels every waiting request but keeps the per-alias cache, which clearUserDetailsCache
        // empties.
        pendingRequests.forEach { (_, job) -> job.cancel() }
        pendingRequests.clear()
    }

    /**
     * Runs on the same single thread as fetches and returns the launched job.
     */
    fun clearUserDetailsCache() = scope.launch {
        userDetailsStore.cache.clear()
    }
}
