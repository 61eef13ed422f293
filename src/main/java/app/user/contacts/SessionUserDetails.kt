/*
 * Holds a user's current details and a pending replacement, both nullable.
 */
package app.user.contacts

class SessionUserDetails(private val userId: String) {
  var details: UserDetails? = null
  var pendingDetails: UserDetails? = null
}
