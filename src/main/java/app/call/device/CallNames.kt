package app.call.device

import app.bridge.NotificationComponent
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails
import publication.api.Publication
import publication.api.PublisherState

/**
 * The display names of [users] as [resolver] gives them for [component], joined by commas.
 */
internal fun joinNames(users: List<UserDetails>, resolver: DisplayNameStrategy, component: NotificationComponent): String =
    users.joinToString(", ") { resolver.resolveDisplayName(it, component) }

/**
 * Whether this participant's stream reaches the room, so someone in the call can see it.
 */
internal fun Publication.isSeenBySomeone2(): Boolean = state == PublisherState.PUBLISHED
