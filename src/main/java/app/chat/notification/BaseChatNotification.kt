package app.chat.notification

import android.content.Context
import android.os.Bundle
import app.bridge.AbstractModuleHolder
import chat.notification.ChatNotification
import chat2.IncomingChatMessage
import resources.NotificationValues

/**
 * A push chat notification
 *
 * @property context Context
 * @property title String?
 * @property incomingChatMessage IncomingChatMessage
 * @property extras Bundle
 */
public abstract class BaseChatNotification(
    public val context: Context,
    public val title: String?,
    public val incomingChatMessage: IncomingChatMessage,
    public val extras: Bundle?
) : AbstractModuleHolder<Any, ChatNotification>(), ChatNotification {

    /**
     * Get the notification priority
     */
    protected open var priority: Int = NotificationValues.defaultPriority

    /**
     * Get the notification channel id
     */
    public val channelId: String = "com.acme.android_sdk.notification_channel_${javaClass.simpleName}"

    /**
     * The badgeNumber of the notification
     */
    protected open var badgeNumber: Int? = null
}
