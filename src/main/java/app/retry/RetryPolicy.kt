/*
 * Decides whether a numbered retry attempt should happen and how long to wait before it.
 */
package app.retry

interface RetryPolicy {
	fun shouldRetry(retryAttempt: Int): Boolean

	fun computeDelay(retryAttempt: Int): Long
}
