/*
 * Keeps per-session details holders in a mutable HashMap keyed by string.
 */
package app.user.contacts

internal class UserDetailsCache {
  val cache = HashMap<String, SessionUserDetails>()
}
