package app.retry

import kotlin.math.pow

public class ExponentialBackoffRetryPolicy(
	private val baseDelay: Long,
	private val maxDelay: Long,
	private val expFactor: Float,
) : RetryPolicy {

	/**
	 * Never refuses a retry, so callers must bound the number of attempts themselves.
	 */
	override fun shouldRetry(retryAttempt: Int): Boolean {
		return true
	}

	override fun computeDelay(retryAttempt: Int): Long {
		// For example, attempt 3, base 100 and factor 1.5 give 337 (100 * 1.5^3), truncated toward
		// zero and never above maxDelay. Attempt 0 gives baseDelay.
		return (baseDelay * expFactor.pow(retryAttempt))
			.coerceAtMost(maxDelay.toFloat())
			.toLong()
	}
}
