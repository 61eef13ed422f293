/*
 * Provides a flow of ticks, with the delay between ticks defaulting to 5000.
 */
package app.polling

import kotlinx.coroutines.flow.Flow

interface Poller {
    fun poll(delay: Long = 5000L): Flow<Unit>
}
