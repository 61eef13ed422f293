/*
 * Contract for turning user details into one display string.
 */
package app.user.contacts

import app.bridge.NotificationComponent

interface DisplayNameStrategy {
  fun resolveDisplayName(userDetails: UserDetails, context: NotificationComponent): String
}
