package chat3

import android.os.Parcelable

/**
 * Who opens a chat, with whom, and the chat's id.
 */
interface ChatInfo : Parcelable {
    val author: String
    val participants: List<String>
    val chatId: String
}
