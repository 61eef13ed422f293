package app.launcher

import app.user.contacts.UserDetails

/**
 * Set every user in [userDetails] as contact list to pass to a new call or chat intent builder.
 * @receiver [PrivatorLauncherIntent]
 * @param userDetails the [UserDetails] that will be added as contacts
 */
fun PrivatorLauncherIntent.putUserDetails(userDetails: Iterable<UserDetails>?): PrivatorLauncherIntent {
    // A null argument leaves the intent unchanged, and it is still returned for chaining.
    userDetails?.let {
        // sized by the collection, or at least 10 for other iterables
        val details = arrayOfNulls<UserDetails>(if (it is Collection<*>) it.size else maxOf(10, it.count()))
        // Users are placed in iteration order. For a non-collection iterable of 3 users, slots 3
        // to 9 stay null.
        it.forEachIndexed { index, user -> details[index] = user }
        // The array is stored with any unfilled null slots included.
        putExtra("USERS_DETAILS", details)
    }
    return this
}
