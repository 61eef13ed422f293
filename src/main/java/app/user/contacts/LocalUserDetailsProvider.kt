/*
 * Completes at once with alias-only details, one per requested alias, in the same order.
 */
package app.user.contacts

import sdk.client.Callback

class LocalUserDetailsProvider : UserDetailsProvider {
  override fun loadUserDetails(userAliases: List<String>, completion: Callback<Iterable<UserDetails>>) {
    completion.success(userAliases.map { UserDetails(it) })
  }
}
