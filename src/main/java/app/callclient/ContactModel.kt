package app.callclient

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A user known to the call client: its id, display details and restrictions.
 */
interface ContactModel {
    val userId: String
    val restrictions: Restrictions
    val nameFlow: MutableStateFlow<String?>
    val imageUri: MutableStateFlow<Uri?>
}

/**
 * A contact whose display details can be changed on the server.
 */
interface Updatable {
    suspend fun updateDisplayDetails(name: String?, image: Uri?): Boolean
}

/**
 * What the switchboard allows a contact to use; camera use is on until the server says otherwise.
 */
class Restrictions(usage: UsageConfig = UsageConfig()) {
    val usageConfig = MutableStateFlow(usage)
}

/**
 * The connected user and the contacts the call client has fetched.
 */
interface ChannelsObserver {
    val me: CallClientContact.Me
    val contacts: StateFlow<List<CallClientContact>>

    suspend fun get(userId: String): Result<ContactModel>
}
