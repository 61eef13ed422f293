/*
 * Resolves a call participant's display name from user details and exposes a shared flow of admin
 * mute events for a participant, with a Java-style wrapper object.
 */
package app.call.device

import app.bridge.NotificationComponent
import app.networking.model.MuteParticipantEvent
import call.participant.CallParticipant
import app.modules.core.ModuleKind
import app.support.CachedPropertyDelegate
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Takes the first UserDetails whose userAlias equals userId; a null list or no match gives null,
 * and a match is resolved with a call-kind NotificationComponent.
 */
internal fun CallParticipant.formatUserName(
  usersDetails: Iterable<UserDetails>?,
  formatter: DisplayNameStrategy
): String? =
  usersDetails
    ?.firstOrNull { it.userAlias == userId }
    ?.let { formatter.resolveDisplayName(it, NotificationComponent(ModuleKind.CallKind, false)) }

/**
 * extraBufferCapacity of 1 lets one event be buffered without suspending when collectors are slow;
 * with no collectors, emitted events are dropped.
 */
internal val CallParticipant.isAudioMutedByAdmin: MutableSharedFlow<MuteParticipantEvent> by CachedPropertyDelegate { MutableSharedFlow(extraBufferCapacity = 1) }

/**
 * The participant helpers as callers name them, Java style.
 */
internal object ParticipantUtils {
  fun formatUserName(participant: CallParticipant, usersDetails: Iterable<UserDetails>?, formatter: DisplayNameStrategy): String? =
    participant.formatUserName(usersDetails, formatter)
}
