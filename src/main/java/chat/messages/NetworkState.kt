/*
 * Immutable status value for network requests, compared by status and message. The constructors
 * are private, so the three companion instances, each with a null message, are the only ones
 * created here.
 */
package chat.messages

/**
 * Represents a network request status
 */
class NetworkState
private constructor(private val status: Status, private val message: String?) {

    private constructor(status: Status) : this(status, null)

    // Two states are equal when their status and message both match. Two null messages count as a
    // match.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NetworkState) {
            return false
        }

        val that = other as NetworkState?

        return if (status != that!!.status) {
            false
        } else message == that.message
    }

    // Agrees with equals: it combines the status and the message, and a null message adds 0.
    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NetworkState(status=$status, msg=$message)"
    }

    companion object {
        val success = NetworkState(Status.SUCCESS)
        val runningLoadBefore = NetworkState(Status.RUNNING_LOAD_BEFORE)
        val runningLoadAfter = NetworkState(Status.RUNNING_LOAD_AFTER)
    }
}
