package app.call.device

import app.bridge.NotificationComponent
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails

/**
 * The display names of [users] as [resolver] gives them for [component], joined by commas.
 */
internal fun joinNames(users: List<UserDetails>, resolver: DisplayNameStrategy, component: NotificationComponent): String =
    users.joinToString(", ") { resolver.resolveDisplayName(it, component) }
