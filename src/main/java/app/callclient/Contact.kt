/*
 * Models a call contact with observable name, image and fetch state, as either a remote contact or
 * the local user. Identity rests on userId alone, so two instances with the same id are equal
 * whatever their details or state. Me pushes a new name and image through ContactsUpdater and
 * updates its own flows only when that call returns true.
 */
package app.callclient

import android.net.Uri
import app.callclient.CallClientContacts.ContactsUpdater
import kotlinx.coroutines.flow.MutableStateFlow

sealed class CallClientContact(
	override val userId: String,
	private val name: String?,
	private val image: String?,
	override val restrictions: Restrictions,
) : ContactModel {

	sealed class ContactState() {
		object Idle : ContactState()
		object Fetching : ContactState()
		object Ready : ContactState()
	}

	private val state = MutableStateFlow<ContactState>(ContactState.Idle)

	/**
	 * Exposes the mutable flow itself, so CallClientContacts can move the contact between states.
	 */
	val stateFlow get() = state

	override val nameFlow = MutableStateFlow(name)
	/**
	 * The image string is parsed once at construction; later changes go straight into this flow.
	 */
	override val imageUri = MutableStateFlow<Uri?>(if (image != null) Uri.parse(image) else null)

	/**
	 * Name, image, restrictions and state are ignored, so a Ready contact and an Idle one with the
	 * same id compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CallClientContact) return false
		if (userId != other.userId) return false

		return true
	}

	override fun hashCode(): Int {
		return userId.hashCode()
	}

	class RemoteContact(
		userId: String,
		name: String? = null,
		image: String? = null,
		restrictions: Restrictions = Restrictions(),
	) : CallClientContact(
		userId = userId,
		name = name,
		image = image,
		restrictions = restrictions,
	)

	class Me(
		userId: String,
		name: String? = null,
		image: String? = null,
		restrictions: Restrictions = Restrictions(),
		private val updater: ContactsUpdater,
	) : CallClientContact(userId, name, image, restrictions), Updatable {

		override suspend fun updateDisplayDetails(
			name: String?,
			image: Uri?,
		): Boolean {
			val result = updater.updateDisplayDetails(name, image)

			if (result) {
				// A null name or image is written as well, clearing the shown value.
				nameFlow.value = name
				imageUri.value = image
			}

			return result
		}
	}
}
