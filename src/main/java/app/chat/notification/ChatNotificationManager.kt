package app.chat.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.util.Log
import app.bridge.CallNotifier
import app.call.device.cancelById
import chat2.IncomingChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The notification manager cares about notifications and grouping them
 */
internal object ChatNotificationManager {

    /**
     * The messages stored in memory for each group created from channelId
     */
    private val channelMessages = LinkedHashMap<String, MutableList<String>>()

    /**
     * Lock which handles race conditions when accessing [channelMessages]
     */
    private val lock: Any = Object()

    /**
     * Coroutine scope
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Insert a notification in the db
     *
     * @param context Context
     * @param incomingChatMessage IncomingChatMessage
     * @return the index of the notification inserted
     */
    fun insertNotification(context: Context, incomingChatMessage: IncomingChatMessage): Long {
        // Opens and closes the database on each call. Returns the new row id, or -1 when SQLite
        // rejects the insert.
        val helper = ChatNotificationStorage.NotificationDbHelper(context)
        val db = helper.writableDatabase
        val values = ContentValues()
        values.put("content", incomingChatMessage.messageBody)
        values.put("message_id", incomingChatMessage.id)
        values.put("channel_id", incomingChatMessage.channelId)
        values.put("channel_name", incomingChatMessage.channelName)
        // Joined with ", " and split on the same separator when read back, so an alias containing
        // ", " comes back as two.
        values.put("participants", incomingChatMessage.participantsAlias.joinToString())
        values.put("participant_receiver", incomingChatMessage.receiver)
        values.put("participant_author", incomingChatMessage.author)

        val index = db.insert("chat_notification", null, values)
        db.close()
        return index
    }

    /**
     * Retrieve and show stored notification
     *
     * @param context Context
     */
    @SuppressLint("Range")
    fun retrieveAndNotify(context: Context) {
        // Runs on the IO dispatcher. An exception while reading shows nothing, and one while
        // showing skips the remaining messages. Either way it is logged.
        scope.launch {
            try {
                val incomingMessages = mutableListOf<IncomingChatMessage>()

                val helper = ChatNotificationStorage.NotificationDbHelper(context)
                val db = helper.writableDatabase
                // Rows are not deleted here, so calling this again shows the same messages again.
                val cursor = db.rawQuery("SELECT * FROM chat_notification WHERE 1=1", null)

                while (cursor.moveToNext()) {
                    val messageId = cursor.getLong(cursor.getColumnIndex("message_id"))
                    val channelId = cursor.getString(cursor.getColumnIndex("channel_id"))
                    val channelName = cursor.getString(cursor.getColumnIndex("channel_name"))
                    val participants = cursor.getString(cursor.getColumnIndex("participants")).split(", ")
                    val content = cursor.getString(cursor.getColumnIndex("content"))
                    val receiver = cursor.getString(cursor.getColumnIndex("participant_receiver"))
                    val author = cursor.getString(cursor.getColumnIndex("participant_author"))
                    incomingMessages.add(IncomingChatMessage(messageId, channelId, channelName, participants, receiver, author, content))
                }
                cursor.close()
                db.close()

                incomingMessages.forEach {
                    CallNotifier.showChatNotification(context.applicationContext, it)
                }
            } catch (e: Throwable) {
                Log.e("ChatNotificationManager", "Failed to retrieve stored notifications", e)
            }
        }
    }

    /**
     * Cancel a chat notification for a specified channel
     *
     * @param context Context
     * @param channelId String
     */
    fun cancelChannelNotification(context: Context, channelId: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelById(channelId)
    }

    /**
     * Add a message to a specified channel
     *
     * @param key String the channel id
     * @param value String the message
     */
    fun addMessage(key: String, value: String) {
        // Requires putMessages for this key first; otherwise !! throws NullPointerException.
        synchronized(lock) { channelMessages[key]!!.add(value) }
    }

    /**
     * Insert a list of messages in a channel
     *
     * @param key String the channel id
     * @param value MutableList<String> the messages
     */
    fun putMessages(key: String, value: MutableList<String>) {
        synchronized(lock) { channelMessages[key] = value }
    }

    /**
     * Check if a channelId is included
     *
     * @param key String the channel id
     * @return Boolean
     */
    fun hasChannel(key: String): Boolean {
        synchronized(lock) { return channelMessages.containsKey(key) }
    }

    /**
     * Get all message in a channel
     *
     * @param key String the channel id
     * @return MutableList<String>?
     */
    fun getMessages(key: String): MutableList<String>? {
        // Returns the stored list itself, not a copy, so reading it afterwards happens outside the
        // lock.
        synchronized(lock) { return channelMessages[key] }
    }

    /**
     * Clear all the notifications of a channel
     *
     * @param channelId String
     */
    fun clearChannelNotifications(context: Context, channelId: String) {
        // Clears stored rows, then the in-memory list, then the shown notification, so the next
        // message for this channel starts a new list.
        val helper = ChatNotificationStorage.NotificationDbHelper(context)
        val db = helper.writableDatabase
        db.delete("chat_notification", "channel_id = ?", arrayOf(channelId))
        db.close()
        removeChannel(channelId)
        cancelChannelNotification(context, channelId)
    }

    /**
     * Remove the notifications of a specified channel
     *
     * @param key String the channel id
     */
    fun removeChannel(key: String) {
        synchronized(lock) { channelMessages.remove(key) }
    }
}
