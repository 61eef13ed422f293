package app.callclient

sealed class SessionState {
    object Stopped : SessionState()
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
