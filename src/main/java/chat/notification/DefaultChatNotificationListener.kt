/*
 * On every chat change, calls enableNotification on the launcher and launches the result with the
 * context held by ContextRetainer, whatever the two flags say.
 */
package chat.notification

import app.chat2.ChatActivityLauncher
import app.bridge.TokenListener
import chat3.ChatInfo
import com.calmevo.collaboration_suite_utils.ContextRetainer

/**
 * Default listener of the chat notification.
 */
internal class DefaultChatNotificationListener : ChatNotificationListener {

    override fun onChatChanged(chat: ChatActivityLauncher, hasUnreadText: Boolean, isChatActive: Boolean) {
        val context = ContextRetainer.context
        chat.enableNotification().launch(context)
    }

    /**
     * Chat info changes are ignored.
     */
    override fun onChatInfoChanged(chatInfo: ChatInfo, notificationStyle: TokenListener<*>) {
    }
}
