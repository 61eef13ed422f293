/*
 * Declares a single callback taking a name, an optional CallOptionResponse that may be null, and
 * participants.
 */
package app.calls

import app.networking.models.CallOptionResponse
import call.participant.BaseCallParticipants

interface EventListener {
    fun onEvent(
        name: String,
        response: CallOptionResponse?,
        participants: BaseCallParticipants,
    )
}
