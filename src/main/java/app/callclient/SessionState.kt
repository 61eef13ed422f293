package app.callclient

sealed class SessionState {
    sealed class Stopped : SessionState() {
        /**
         * As the companion object, this is what a bare Stopped expression refers to.
         */
        companion object Initial : Stopped() {
            override fun toString(): String = "Stopped"
        }

        /** Stopped because the switchboard refused the connection, by kind of refusal. */
        object AuthError : Stopped()
        object ProtocolError : Stopped()
        object ServerError : Stopped()
        object UnknownError : Stopped()
    }

    /** close() was called and the calls are being torn down. */
    object Stopping : SessionState()
    object Starting : SessionState()

    sealed class Active : SessionState() {
        object Ready : Active()
        object Connecting : Active()
        object Reconnecting : Active()
        /**
         * As the companion object, this is also what a bare Active expression refers to.
         */
        companion object Disconnected : Active() {
            override fun toString(): String = "Disconnected"
        }

        object Failed : Active()
    }

    object Paused : SessionState()
    /**
     * Each state prints its simple class name, such as Paused.
     */
    override fun toString(): String = this::class.java.simpleName
}
