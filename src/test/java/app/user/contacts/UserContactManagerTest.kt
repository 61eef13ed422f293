/*
 * The SDK's user details provider is replaced by one that only queues each load, so the test
 * thread decides when a load is answered and which aliases it knows. Fetches run on Dispatchers.IO
 * and wait for an answer. answerNextLoad takes the next queued load and completes it. The tests
 * judge caching by what reaches the provider: an empty queue means the cache answered.
 */
package app.user.contacts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.client.Callback
import sdk.client.PrivatorSDK
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * UserContactManager with the SDK's user details provider: what is fetched is cached, and fetches
 * under the same request key each get their answer.
 */
@RunWith(RobolectricTestRunner::class)
class UserContactManagerTest {

    /** Records each load; the test answers it with the aliases it knows. */
    private val loads = LinkedBlockingQueue<Pair<List<String>, Callback<Iterable<UserDetails>>>>()
    /**
     * loadUserDetails answers nothing itself; the completion is kept for answerNextLoad.
     */
    private val provider = object : UserDetailsProvider {
        override fun loadUserDetails(userAliases: List<String>, completion: Callback<Iterable<UserDetails>>) {
            loads += userAliases to completion
        }
    }
    /**
     * The provider is written by reflection into PrivatorSDK's declared field "connectionMonitor";
     * isAccessible lets set() write it even if it is not public.
     */
    private val providerField = PrivatorSDK::class.java.getDeclaredField("connectionMonitor").apply { isAccessible = true }

    /**
     * Installed on the shared singleton before any test body runs; tearDown sets the field back to
     * null.
     */
    init {
        providerField.set(PrivatorSDK.getInstance(), provider)
    }

    @After
    fun tearDown() {
        providerField.set(PrivatorSDK.getInstance(), null)
    }

    private fun answerNextLoad(vararg known: String) {
        // Waits at most two seconds for a load, then fails the test with "no load".
        val (aliases, completion) = loads.poll(2, TimeUnit.SECONDS) ?: throw AssertionError("no load")
        // Only aliases in known get details, with nickname "nick-<alias>". For a load of
        // ["nobody", "ivan"] with known "ivan", only ivan's details come back.
        completion.success(aliases.filter { it in known }.map { UserDetails(it, nickName = "nick-$it") })
    }

    @Test
    fun detailsAfterAnAliasTheProviderDoesNotKnowAreCachedToo() = runBlocking {
        val first = async(Dispatchers.IO) { UserContactManager.fetchUsersDetails("contacts", listOf("nobody", "ivan"), 2_000L) }
        answerNextLoad("ivan")
        // The result keeps one entry per requested alias: "nobody" comes back with a null
        // nickname.
        assertEquals(listOf(null, "nick-ivan"), first.await().map { it.nickName })
        // ivan is known now: no second load.
        assertEquals(listOf("nick-ivan"), UserContactManager.fetchUsersDetails("contacts", listOf("ivan"), 2_000L).map { it.nickName })
        // No queued load proves that the second fetch was served from the cache.
        assertEquals(0, loads.size)
    }

    @Test
    fun twoFetchesUnderTheSameKeyEachLoadTheirDetails() = runBlocking {
        val first = async(Dispatchers.IO) { UserContactManager.fetchUsersDetails("chat", listOf("judy"), 3_000L) }
        val second = async(Dispatchers.IO) { UserContactManager.fetchUsersDetails("chat", listOf("mallory"), 3_000L) }
        // Each fetch makes its own load, so two are answered. Their order does not matter, since
        // both answers know judy and mallory.
        answerNextLoad("judy", "mallory")
        answerNextLoad("judy", "mallory")
        assertEquals(listOf("nick-judy"), first.await().map { it.nickName })
        assertEquals(listOf("nick-mallory"), second.await().map { it.nickName })
    }
}
