/*
 * Looks up contacts for the requested aliases on a coroutine scope, IO by default, and completes
 * with details built from each contact's first name and image values, marked remote. The callback
 * runs on that scope, not on the caller's thread.
 */
package app.user.contacts

import app.callclient.ContactModel as Contact
import app.callclient.ChannelsObserver as ContactsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sdk.client.Callback

class RemoteUserDetailsProvider(
  val contacts: ContactsProvider,
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) :
  UserDetailsProvider {

  override fun loadUserDetails(
    userAliases: List<String>,
    completion: Callback<Iterable<UserDetails>>
  ) {
    scope.launch {
      // Aliases whose lookup gives no contact are dropped, so the result may be shorter than the
      // alias list.
      val contacts: List<Contact> = userAliases.mapNotNull { contacts.get(it).getOrNull() }
      completion.success(
        contacts.map { contact ->
          UserDetails.Builder(contact.userId).apply {
            // first() suspends until each flow emits, then keeps only that single value.
            contact.nameFlow.first()?.let { setDisplayName(it) }
            contact.imageUri.first()?.let { setImageUri(it) }
          }.build().also { it.isRemote = true }
        }
      )
    }
  }
}
