/*
 * Groups a call's id, optional join link and options with its participants.
 */
package app.networking.models

import call.participant.BaseCallParticipants

data class ActiveCall(
        val callId: String,
        val joinUrl: String?,
        val callOptions: CallOptionResponse?,
        val participants: BaseCallParticipants
)
