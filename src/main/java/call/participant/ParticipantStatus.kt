/*
 * Participant states: Idle, or one of six nested active states.
 */
package call.participant

sealed class ParticipantStatus {

    object Idle : ParticipantStatus()

    sealed class ActiveStatus : ParticipantStatus() {
        /**
         * Declared as the companion, so the bare expression ActiveStatus also evaluates to Joined.
         */
        companion object Joined : ActiveStatus()
        object Declined : ActiveStatus()
        object Ringing : ActiveStatus()
        object Connecting : ActiveStatus()
        object Disconnected : ActiveStatus()
        object Failed : ActiveStatus()
    }

}
