/*
 * Tests that AccessTokenProviderRetryDecorator asks its provider again after failures or after
 * silence, stops after four attempts, and rejects a blank token at once. Each test runs one
 * request for "alice" through a counting provider fake, with a 1 ms retry delay, and waits on a
 * latch until the decorator answers.
 */
package sdk.client

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTokenProviderRetryDecoratorTest {

    /**
     * Fails the first `failures` calls and succeeds after that with "token-<userId>", so with
     * failures = 3 the fourth call is the first success; calls counts every attempt.
     */
    private class FailingProvider(private val failures: Int) : AccessTokenProvider {
        var calls = 0

        override fun provideAccessToken(userId: String, callback: Callback<String>) {
            if (++calls <= failures) callback.onFailure(IllegalStateException("offline")) else callback.success("token-$userId")
        }
    }

    /**
     * Keeps whichever answer arrives and opens the latch, which has a count of 1, so the first
     * answer of either kind ends the wait.
     */
    private class Recorder : Callback<String> {
        val done = CountDownLatch(1)
        var token: String? = null
        var error: Throwable? = null

        override fun onFailure(error: Throwable) {
            this.error = error
            done.countDown()
        }

        override fun success(data: String) {
            token = data
            done.countDown()
        }
    }

    private fun request(provider: AccessTokenProvider): Recorder {
        val recorder = Recorder()
        // A retry delay of 1 ms keeps the retries from slowing the test.
        AccessTokenProviderRetryDecorator(provider, retryDelay = 1L).provideAccessToken("alice", recorder)
        // The 5 second bound turns a decorator that never answers into a failed assertion instead
        // of a hung test.
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS))
        return recorder
    }

    @Test
    fun retriesFailuresUntilTheTokenComes() {
        val provider = FailingProvider(failures = 3)
        assertEquals("token-alice", request(provider).token)
        // Three failures and then one success make 4 calls.
        assertEquals(4, provider.calls)
    }

    @Test
    fun givesUpAfterFourAttempts() {
        // Int.MAX_VALUE failures mean the provider never succeeds, so the call count shows the
        // cap: 4 attempts, then the decorator's own message.
        val provider = FailingProvider(failures = Int.MAX_VALUE)
        assertEquals("Unable to fetch access token!", request(provider).error?.message)
        assertEquals(4, provider.calls)
    }

    @Test
    fun blankTokenFailsWithoutRetry() {
        val provider = object : AccessTokenProvider {
            var calls = 0
            override fun provideAccessToken(userId: String, callback: Callback<String>) {
                calls++
                callback.success(" ")
            }
        }
        assertEquals("Access token must be not an empty string.", request(provider).error?.message)
        // A single call shows that a blank token (" ") fails at once and is not retried.
        assertEquals(1, provider.calls)
    }

    @Test
    fun aProviderThatNeverAnswersIsAskedAgainAfterTheTimeout() {
        val provider = object : AccessTokenProvider {
            var calls = 0
            override fun provideAccessToken(userId: String, callback: Callback<String>) {
                // The first call never answers; with timeout = 50 the decorator asks again and the
                // second call answers, so calls ends at 2.
                if (++calls > 1) callback.success("token-$userId")
            }
        }
        val recorder = Recorder()
        AccessTokenProviderRetryDecorator(provider, retryDelay = 1L, timeout = 50L).provideAccessToken("alice", recorder)
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS))
        assertEquals("token-alice", recorder.token)
        assertEquals(2, provider.calls)
    }
}
