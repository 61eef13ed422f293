package utils

import app.call.device.formatUserName
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails
import call.participant.CallParticipant

/** [participant]'s name as [formatter] gives it from their entry in [usersDetails], null without one. */
internal fun participantDisplayName(participant: CallParticipant, usersDetails: Iterable<UserDetails>?, formatter: DisplayNameStrategy) =
    participant.formatUserName(usersDetails, formatter)
