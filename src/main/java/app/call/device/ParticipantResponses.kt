package app.call.device

import call.participant.CallParticipant
import call.participant.ParticipantStatus

/**
 * True once the participant has responded to the call: any status past ringing.
 */
internal fun CallParticipant.hasBeenResponding(): Boolean =
    status is ParticipantStatus.ActiveStatus && status != ParticipantStatus.ActiveStatus.Ringing
