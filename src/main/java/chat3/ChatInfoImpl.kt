/*
 * Holds a chat's author, participants and id, and carries them through Android Parcels.
 * writeToParcel writes the three fields in a fixed order, and ChatInfoCreator reads them back in
 * that same order. Equality and hashing use all three fields.
 */
package chat3

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class ChatInfoImpl(
        override val author: String,
        override val participants: List<String>,
        override val chatId: String = UUID.randomUUID().toString()
) : ChatInfo, Parcelable {

    class ChatInfoCreator : Parcelable.Creator<ChatInfoImpl> {

        override fun createFromParcel(parcel: Parcel): ChatInfoImpl {
            // Reads must follow writeToParcel's order (author, participants, chatId), or the
            // fields would be swapped. A null read from the parcel throws here.
            val author = parcel.readString()!!
            val participants = parcel.createStringArrayList()!!
            val chatId = parcel.readString()!!
            return ChatInfoImpl(author, participants, chatId)
        }

        override fun newArray(size: Int): Array<ChatInfoImpl?> {
            return arrayOfNulls(size)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatInfoImpl) return false

        if (author != other.author) return false
        if (participants != other.participants) return false
        if (chatId != other.chatId) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the three field hashes with the usual multiplier 31, covering the same fields
        // that equals compares.
        var result = author.hashCode()
        result = 31 * result + participants.hashCode()
        result = 31 * result + chatId.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChatInfoImpl(author=$author, participants=$participants, chatId=$chatId)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(author)
            writeStringList(participants)
            writeString(chatId)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks up a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR = ChatInfoCreator()
    }
}
