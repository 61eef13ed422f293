/*
 * Contract for one call participant: user id, status, upgrade flag, status-based connection check.
 */
package call.participant

interface CallParticipant {
    val userId: String
    val status: ParticipantStatus

    fun isConnected(): Boolean = status is ParticipantStatus.Idle
    val isUpgraded: Boolean
}
