package app.call.device

import app.bridge.NotificationComponent
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails

/**
 * Turns the users of a call or chat into the one title shown for them.
 */
internal object UserNameResolver {

    /** Each user's display name by [strategy], joined with commas in the given order. */
    fun resolve(users: Iterable<UserDetails>, strategy: DisplayNameStrategy, format: NotificationComponent): String =
        users.joinToString(", ") { strategy.resolveDisplayName(it, format) }
}
