/*
 * Adds a settable isRemote flag to UserDetails through a shared delegate, plus an emptiness check.
 */
package app.user.contacts

import app.support.CachedPropertyDelegate

private val isRemoteDelegate = CachedPropertyDelegate<UserDetails, Boolean>({ false })

var UserDetails.isRemote by isRemoteDelegate

/**
 * Ignores userAlias and displayName, so details holding only a display name still count as empty.
 */
internal val UserDetails.isEmpty
  get() = nickName.isNullOrEmpty() && firstName.isNullOrEmpty() && lastName.isNullOrEmpty() &&
    email.isNullOrEmpty() && imageResId == null &&
    imageUri == null && imageUrl == null &&
    customAttribute == null
