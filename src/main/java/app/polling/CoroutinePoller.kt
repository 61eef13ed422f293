package app.polling

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CoroutinePoller : Poller {
    private var pollFlow: Flow<Unit>? = null
    private var stopped: Boolean = true
    override fun poll(delay: Long): Flow<Unit> {
        stopped = false

        pollFlow = pollFlow ?: flow {
            while (true) {
                // Checked once per loop, so after stop() collection ends when the current delay
                // finishes; every collector shares this flag.
                if (stopped) {
                    return@flow
                }
                emit(Unit)
                delay(delay)
            }
        }
        return pollFlow!!
    }

    fun stop() {
        stopped = true
    }
}
