package chat.notification

import app.chat2.ChatActivityLauncher
import app.bridge.TokenListener
import chat3.ChatInfo

/**
 * Interface to provide callbacks about the chat state
 */
interface ChatNotificationListener {

    /**
     * Called once the chat changed is detected. In this method will be passed all the needed information of the chat
     *
     * @param chat [ChatActivityLauncher] The object to launch the chat and enable/disable the chat notification
     * @param hasUnreadText Boolean whether there are unread messages
     * @param isChatActive Boolean whether the chat is active
     */
    fun onChatChanged(chat: ChatActivityLauncher, hasUnreadText: Boolean, isChatActive: Boolean)

    /**
     * Called once the chat info is changed
     * @param chatInfo [ChatInfo] The chat info related to this notification
     * @param notificationStyle [TokenListener] The notification style
     */
    fun onChatInfoChanged(chatInfo: ChatInfo, notificationStyle: TokenListener<*>)

}
