package chat3

import android.os.Parcelable

/**
 * What is known of a chat: its author, its participants and its id. Parcelable, since the chat
 * launchers parcel it.
 */
interface ChatInfo : Parcelable {
    val author: String
    val participants: List<String>
    val chatId: String
}
