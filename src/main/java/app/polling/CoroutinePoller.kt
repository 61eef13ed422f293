/*
 * Produces a flow that emits Unit, waits pollDelay milliseconds and repeats until stop() sets
 * stopped. The flag is checked before each emission.
 */
package app.polling

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CoroutinePoller : Poller {
    private var pollFlow: Flow<Unit>? = null
    private var stopped: Boolean = true
    private var pollDelay: Long = 0
    override fun poll(delay: Long): Flow<Unit> {
        stopped = false
        pollDelay = delay

        // The flow is built once and reused. Later poll calls only clear stopped and change the
        // delay that the loop reads on its next pass.
        pollFlow = pollFlow ?: flow {
            while (true) {
                if (stopped) {
                    return@flow
                }
                emit(Unit)
                delay(pollDelay)
            }
        }
        return pollFlow!!
    }

    fun stop() {
        stopped = true
    }
}
