/*
 * Resolves contacts by user id, returning the local user or cached remote contacts and fetching
 * details through ContactsUpdater only when needed. Each contact moves from Idle to Fetching
 * before a fetch and to Ready on success, and Fetching or Ready contacts are returned as they
 * stand. unsubscribeAll sets every known contact back to Idle, which makes the next get fetch
 * again.
 */
package app.callclient

import android.net.Uri
import app.networking.models.CallClientUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class CallClientContacts(
	override val me: CallClientContact.Me,
	private val updater: ContactsUpdater,
) : ChannelsObserver {

	/**
	 * While a fetch is in flight this returns me with whatever fields it has; a failed fetch
	 * leaves me in Fetching and still returns it, so later calls do not fetch it again.
	 */
	private suspend fun me(): CallClientContact.Me {
		val isFetching = me.stateFlow.value is CallClientContact.ContactState.Ready || me.stateFlow.value is CallClientContact.ContactState.Fetching

		if (isFetching) {
			return me
		}

		subscribeUser(me)
		val result = updater.fetchContact(me.userId)

		if (result.isSuccess) {
			val contact = result.getOrThrow()
			me.nameFlow.value = contact.displayName
			me.imageUri.value = contact.avatar?.let { Uri.parse(it) }
			me.restrictions.usageConfig.value = UsageConfig(contact.allowCamera)
			me.stateFlow.value = CallClientContact.ContactState.Ready
		}

		return me
	}

	private suspend fun subscribeUser(user: CallClientContact) {
		// Only an Idle contact is changed; it is marked Fetching before updater.unsubscribe is
		// called with its id.
		when (user.stateFlow.value) {
			is CallClientContact.ContactState.Fetching, is CallClientContact.ContactState.Ready -> {
				// do nothing
			}

			else -> {
				user.stateFlow.value = CallClientContact.ContactState.Fetching
				updater.unsubscribe(user.userId)
			}
		}
	}

	override suspend fun get(userId: String): Result<ContactModel> {
		if (me.userId == userId) {
			return Result.success(me())
		}

		// Idle entries are skipped, so after unsubscribeAll a fresh RemoteContact with the same id
		// is appended next to the old one.
		val contact =
			contacts.value.firstOrNull {
				it.userId == userId &&
					it.stateFlow.value !is CallClientContact.ContactState.Idle
			}
		if (contact != null) {
			return Result.success(contact)
		}

		val newContact = CallClientContact.RemoteContact(userId)
		subscribeUser(newContact)

		// Added before the fetch, so a concurrent get finds it in Fetching and returns it rather
		// than starting a second fetch.
		contacts.value = contacts.value + newContact
		val result = updater.fetchContact(newContact.userId)

		if (result.isSuccess) {
			val user = result.getOrThrow()
			newContact.stateFlow.value = CallClientContact.ContactState.Ready
			newContact.nameFlow.value = user.displayName
			newContact.imageUri.value = (user.avatar?.let { Uri.parse(it) })
			newContact.restrictions.usageConfig.value = UsageConfig(user.allowCamera)
		} else {
			// The contact stays in the list in Fetching, so a later get for this id returns it as
			// a success without fetching.
			return Result.failure(result.exceptionOrNull()!!)
		}

		return Result.success(newContact)
	}

	suspend fun unsubscribeAll() {
		(contacts.first() + me).forEach {
			it.stateFlow.value = CallClientContact.ContactState.Idle
		}
	}

	override val contacts: MutableStateFlow<List<CallClientContact>> = MutableStateFlow(emptyList())

	interface ContactsUpdater {
		suspend fun fetchContact(userId: String): Result<CallClientUser>
		suspend fun updateDisplayDetails(
			name: String?,
			image: Uri?,
		): Boolean

		suspend fun unsubscribe(userId: String)
	}
}
