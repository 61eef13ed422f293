/*
 * Serializable chat message record, also used for timestamp rows and loader placeholders in the
 * list. It is either created empty or built from a Message, with ISO date strings parsed into
 * epoch milliseconds. Display time and sort time both check the json for a per-user
 * "pending_insertion_<alias>" value; the alias is read from GlobalPrefs once and cached. Equality
 * goes by messageId and falls back to sort time when either id is empty.
 */
package app.chat.db

import app.chat.model.Message
import app.prefs.GlobalPrefs
import app.util.DateFormatter
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class ChatDbMessage : Serializable {

    var serverTime: Long? = null

    var messageId = ""

    // "text", or a "timestamp" / loader placeholder
    var type = ""

    var author = ""

    var pending = false

    var createdAt: Long? = null

    var updatedAt: Long? = null

    var deliveredAt: Long? = null

    var sid = ""

    /**
     * Must hold JSON object text; it is parsed again on every time lookup, and invalid text throws
     * JSONException.
     */
    var json = "{}"

    private var userAliasCache: String? = null

    var timestamp: Long? = null

    var sortIndex: Long = -1

    constructor() {}

    constructor(message: Message) {
        messageId = message.messageId.toString()
        type = "text"
        // A missing createdAt becomes 0L, not null; a bad date string throws ParseException.
        createdAt = message.createdAt?.let {
            DateFormatter.isoFormat.parse(it).time
        } ?: 0L
        // updatedAt stays null when createdAt is missing; otherwise it uses updatedAt, falling
        // back to createdAt.
        updatedAt = message.createdAt?.let {
            DateFormatter.isoFormat.parse(message.updatedAt ?: message.createdAt).time
        }
        deliveredAt = if (message.deletedAt != null)
                        DateFormatter.isoFormat.parse(message.deletedAt).time
                    else
                        null

        sid = message.senderId.toString()
        author = message.messageBody
        pending = false
        // A null or "{}" attributes value gives "{}"; any other value is parsed and written out
        // again as JSON.
        json = message.attributes?.let {
            if (it == "{}")
                null
            else
                JSONObject(it)?.toString()
        } ?: "{}"
    }

    private fun loadUserAlias(): String {
        // The first value read is kept for the life of this object.
        val alias = userAliasCache ?: GlobalPrefs["myUserAlias", ""]
        userAliasCache = alias
        return alias
    }

    fun getJsonObject(): JSONObject {
        return JSONObject(json)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true

        // A non-null object of another type throws ClassCastException here.
        val otherMsg = other as ChatDbMessage?

        if (otherMsg?.messageId == "" || messageId == "")
            return otherMsg != null && otherMsg.getSortTime() == getSortTime()

        return otherMsg?.messageId == messageId
    }

    override fun hashCode(): Int {
        return messageId.hashCode()
    }

    fun getDisplayTime(): Long {
        // optLong gives 0 when the key is absent, so 0 counts as no pending insertion.
        val pendingInsertion = JSONObject(json).optLong("pending_insertion_${loadUserAlias()}")
        val serverCorrectedTime = if (pendingInsertion != 0L) pendingInsertion else serverTime
        // Display time prefers createdAt, while sort time prefers pending or server time; for
        // example, createdAt = 500 and serverTime = 900 give display 500 and sort 900.
        val correctTime = createdAt ?: serverCorrectedTime ?: -1
        return Calendar.getInstance(Locale.getDefault()).run {
            timeInMillis = correctTime
            timeInMillis
        }
    }

    fun getSortTime(): Long {
        val pendingInsertion = JSONObject(json).optLong("pending_insertion_${loadUserAlias()}")
        val serverCorrectedTime = if (pendingInsertion != 0L) pendingInsertion else serverTime
        return Calendar.getInstance(Locale.getDefault()).run {
            timeInMillis = serverCorrectedTime ?: createdAt ?: -1
            timeInMillis
        }
    }

    /**
     * False for timestamp and loader rows, which are not real messages.
     */
    val isRealMessage get() = type != "timestamp"
            && type != "empty_loader"
            && type != "before_loader"
}
