/*
 * Waits 3000 ms per count, capped at 30000 ms, then retries.
 */
package chat.client

internal suspend fun Int.retryAfterDelay(retryAction: () -> Unit) {
    val delay = (this * 3000).coerceAtMost(30000) // max 30000ms (30 sec)
    kotlinx.coroutines.delay(delay.toLong())
    retryAction()
}
