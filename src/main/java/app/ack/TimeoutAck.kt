package app.ack

import io.socket.client.AckWithTimeout

/**
 * Acknowledgement that gives the server [timeout] ms to answer an emit. The answer's arguments
 * reach [onSuccess]; when the time runs out first, [onSuccess] gets a single [AckTimeoutError]
 * instead, so one handler sees both outcomes.
 */
abstract class TimeoutAck(timeout: Long) : AckWithTimeout(timeout) {
    override fun onTimeout() {
        onSuccess(AckTimeoutError())
    }
}

/**
 * First argument handed to a [TimeoutAck] whose answer did not arrive in time.
 */
class AckTimeoutError
