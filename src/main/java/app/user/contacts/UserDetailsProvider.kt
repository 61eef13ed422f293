/*
 * Contract for fetching details for aliases through a completion callback.
 */
package app.user.contacts

import sdk.client.Callback

interface UserDetailsProvider {
  fun loadUserDetails(userAliases: List<String>, completion: Callback<Iterable<UserDetails>>)
}
