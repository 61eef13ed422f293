package mi

/**
 * State an audio route item is drawn in: an inactive route, or a Bluetooth route by its status
 * (an active route of any kind is drawn as [Bluetooth.Connected]).
 */
sealed class AudioRouteState {

    /** States carry no data: two states of the same kind are equal. */
    override fun equals(other: Any?): Boolean = other != null && javaClass == other.javaClass

    override fun hashCode(): Int = javaClass.hashCode()

    class Inactive : AudioRouteState()

    sealed class Bluetooth : AudioRouteState() {
        open val isConnected: Boolean get() = false
        open val isActivating: Boolean get() = false

        /** Connected and carrying the call audio. */
        class Connected : Bluetooth() {
            override val isConnected: Boolean get() = true
        }

        /** Chosen, its audio link is being set up. */
        class Activating : Bluetooth() {
            override val isActivating: Boolean get() = true
        }
    }
}
