/*
 * Checks computeDelay for attempts 0 to 5: 2000 ms grows by 1.5 per attempt, and the 15187.5 of
 * attempt five is capped at 15000.
 */
package app.retry

import org.junit.Assert.assertEquals
import org.junit.Test

class ExponentialBackoffRetryPolicyTest {

    @Test
    fun theDelayGrowsByTheFactorEachAttemptUpToTheMaximum() {
        val policy = ExponentialBackoffRetryPolicy(2000L, 15000L, 1.5f)
        assertEquals(listOf(2000L, 3000L, 4500L, 6750L, 10125L, 15000L), (0..5).map(policy::computeDelay))
    }
}
