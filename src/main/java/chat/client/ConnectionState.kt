/*
 * A closed set of connection states: four active phases grouped under ActiveState, plus idle,
 * stopped, closing and closed. Each state is a singleton object, so states compare by identity
 * except through the ActiveState companion.
 */
package chat.client

sealed class ConnectionState {
    /**
     * Reports the simple class name, such as ConnectedState, which every named object here has.
     */
    override fun toString(): String {
        return this::class.simpleName!!
    }

    sealed class ActiveState : ConnectionState() {
        // Compares equal to every ActiveState, so it can be used to match any of them.
        companion object : ActiveState() {
            override fun equals(other: Any?): Boolean {
                return other is ActiveState
            }

            override fun hashCode(): Int {
                return -1217068453
            }

            override fun toString(): String {
                return "Disconnected"
            }
        }

        object ConnectingState : ActiveState()
        object ReconnectingState : ActiveState()
        object ConnectedState : ActiveState()
        object DisconnectedState : ActiveState()
    }

    object IdleState : ConnectionState()

    object StoppedState : ConnectionState()

    object ClosingState : ConnectionState()

    object ClosedState : ConnectionState()
}
