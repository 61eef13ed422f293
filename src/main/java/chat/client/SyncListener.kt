/*
 * Callbacks for the sync lifecycle, readiness, resets, message batches, single session messages
 * and presence updates.
 */
package chat.client

import app.chat.db.ChatDbMessage
import chat.response.UserPresenceEvent

interface SyncListener {
    fun onStart()
    fun onStop()
    fun onReady(ready: Boolean)
    fun onReset()
    fun onBatch(messages: List<ChatDbMessage>)
    fun onUpdate(event: UserPresenceEvent)
    fun onSession(message: ChatDbMessage)
}
