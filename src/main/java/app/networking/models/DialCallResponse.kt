/*
 * Serializable dial response whose participants are rebuilt on each read from its users and
 * initiator alias. The getter calls the list extension, which compares each user's alias with the
 * initiator to separate the caller from the others, mapping each status through toCallState.
 */
package app.networking.models

import kotlinx.serialization.Serializable
import call.participant.BaseCallParticipant
import call.participant.BaseCallParticipants
import call.participant.ParticipantStatus

@Serializable
class DialCallResponse(
        var roomAlias: String? = null,
        var callHost: CallHost? = null,
        var initiator: String? = null
) {
    var users: List<DialParticipant>? = null
    var options: CallOptionResponse? = null
    var joinUrl: String? = null

    /**
     * Recomputed on every access; null when users or initiator is null.
     */
    val participants: BaseCallParticipants?
        get() = users.buildParticipants(initiator)

    /**
     * Splits the participants into the initiator and the other users; when the initiator
     * is not among them, an active participant is created for it.
     */
    fun List<DialParticipant>?.buildParticipants(
            initiator: String?
    ): BaseCallParticipants? {
        if (this != null && initiator != null) {
            var caller: BaseCallParticipant? = null
            val result = mutableListOf<BaseCallParticipant>()
            for (participant in this) {
                // If several users share the initiator alias, the last one becomes the caller and
                // none of them is added to the others.
                if (participant.user.userAlias == initiator) {
                    caller =
                            BaseCallParticipant(
                                    participant.user.userAlias,
                                    participant.status.toCallState()
                            )
                } else {
                    result.add(
                            BaseCallParticipant(
                                    participant.user.userAlias,
                                    participant.status.toCallState()
                            )
                    )
                }
            }
            // Example: users a and b with initiator c give an active caller c and others a, b.
            return BaseCallParticipants(
                    caller
                            ?: BaseCallParticipant(initiator, ParticipantStatus.ActiveStatus),
                    result
            )
        }
        return null
    }
}
