/*
 * Builds and posts one messaging-style notification per chat channel, which shows every message
 * body collected so far for that channel. show() stops early when notifications are off, when this
 * notification channel is blocked, or when the chat screen is resumed on the same room. Otherwise
 * it creates the notification channel on Android O and later, appends the new body to the
 * in-memory list in ChatNotificationManager, and rebuilds the notification from that whole list.
 * The channel key is the list key, the PendingIntent request code and the id passed to notifyById.
 * enableHeadsUp has to be called before show() for the full-screen intent to be attached.
 */
package app.chat.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import app.call.device.compatFlags
import app.call.device.notifyById
import app.ui.utils.ContextUtils
import chat2.IncomingChatMessage
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.chat.notification.internal.ChatNotificationDeleteActionReceiver
import resources.NotificationPlurals

/**
 * Create a chat message notification
 *
 * @param context Context
 * @param title String?
 * @param incomingChatMessage IncomingChatMessage
 * @param extras Bundle
 */
public class ChatMessageNotification(
    context: Context,
    title: String?,
    incomingChatMessage: IncomingChatMessage,
    extras: Bundle?
) : BaseChatNotification(context, title, incomingChatMessage, extras) {

    /**
     * False unless enableHeadsUp() is called, and read only inside show().
     */
    private var headsUpEnabled: Boolean = false

    /**
     * Broadcast to the delete receiver; the request code comes from the channel key's hash, so
     * each channel gets its own PendingIntent.
     */
    private fun createDeleteIntent(channelId: String, clazz: String): PendingIntent {
        return PendingIntent.getBroadcast(
            context, channelId.hashCode(), createChatIntent(clazz), compatFlags
        )
    }

    /**
     * The default builds a plain chat intent; the heads-up path passes its own modified intent
     * under the same request code.
     */
    private fun createActivityIntent(channelId: String, clazz: String, intent: Intent = createChatIntent(clazz)): PendingIntent {
        return PendingIntent.getActivity(context, channelId.hashCode(), intent, compatFlags)
    }

    /**
     * Explicit intent to the class named by string, with the action set to that same name. The
     * caller's extras are added after channel_id, so a channel_id key in them overrides the
     * message's channel id.
     */
    private fun createChatIntent(clazz: String): Intent {
        return Intent().setClassName(context, clazz).apply {
            action = clazz
            putExtra("channel_id", incomingChatMessage.channelId)
            `package` = context.packageName
            extras?.let { putExtras(it) }
        }
    }

    @SuppressLint("WrongConstant")
    override fun show() {
        // Returns when the user has turned off all notifications for the app.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        // IMPORTANCE_NONE means the user blocked this channel. Before its first creation the
        // lookup gives null, so show() goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationManagerCompat.from(context).getNotificationChannel(channelId)
                ?.takeIf { it.importance == NotificationManager.IMPORTANCE_NONE }
                ?.let { return }

        // The screen is woken before the open-chat check, so it can wake even when no notification
        // follows.
        // ContextUtils.wakeUpScreen wakes only when no display is on.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WAKE_LOCK) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            with(ContextUtils) { context.wakeUpScreen() }

        // Key for the in-memory message list, both PendingIntents and the posted notification.
        val channelKey = incomingChatMessage.channelId

        // While that room is open, the message is neither shown nor added to the in-memory list,
        // so later grouped notifications leave it out.
        if (PrivatorChatActivity.instance?.isActivityResumed == true &&
            PrivatorChatActivity.instance!!.roomKey == channelKey)
            return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not raise its importance or undo the
        // user's settings, so these values apply fully only on first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelId,
                "Chat",
                NotificationManager.IMPORTANCE_MAX
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
                enableVibration(true)
                enableLights(true)
                setBypassDnd(true)
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // addMessage dereferences the list with !!, so an empty list must exist first.
        if (!ChatNotificationManager.hasChannel(channelKey))
            ChatNotificationManager.putMessages(channelKey, mutableListOf())

        ChatNotificationManager.addMessage(channelKey, incomingChatMessage.messageBody)

        // Every stored line is added with this one person, so all lines show the current title as
        // sender; a null or empty title becomes a single space.
        val person = Person.Builder()
            .setImportant(true)
            .setName(title?.takeIf { it.isNotEmpty() } ?: " ")
            .setKey(incomingChatMessage.author)
            .build()

        // Style has a member apply(builder) that a lambda would bind to, so also + with is used.
        val messages = NotificationCompat.MessagingStyle(person)
            .also { with(it) {
                // Three or more participant aliases make a group; two, as in one-to-one chats, do
                // not.
                setGroupConversation(incomingChatMessage.participantsAlias.size > 2)
                val channelName = incomingChatMessage.channelName
                // Only group conversations with a non-blank channel name get a title; others pass
                // null.
                setConversationTitle(if (isGroupConversation && !channelName.isBlank()) channelName else null)
            } }

        // Each line is stamped with the current time at rebuild, not its arrival time.
        ChatNotificationManager.getMessages(channelKey)!!.forEach { messages.addMessage(it, System.currentTimeMillis(), person) }

        // Counted after the add, so with three stored bodies the content info, plural subtext and
        // number all read 3.
        val messagesStored = ChatNotificationManager.getMessages(channelKey)!!.size

        //The notification manager will display all the messages for this channel Id
        val notification = NotificationCompat
            .Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(incomingChatMessage.messageBody)
            .setPriority(priority)
            .setGroup(incomingChatMessage.channelId)
            .setContentInfo(messagesStored.toString())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSubText(context.resources.getQuantityString(NotificationPlurals.messageCount, messagesStored, messagesStored))
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setDeleteIntent(
                createDeleteIntent(
                    channelKey, ChatNotificationDeleteActionReceiver::class.java.name
                )
            )
            .setContentIntent(
                createActivityIntent(
                    channelKey,
                    CHAT_SCREEN
                )
            )
            .setGroupSummary(true)
            .setNumber(messagesStored)
            .setStyle(messages)
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX)
            .apply {
                // Builder setters keep the last value, so a non-null badgeNumber replaces the
                // stored count set above.
                badgeNumber?.let { setNumber(it) }
                // Set only through enableHeadsUp().
                if(headsUpEnabled) {
                    setFullScreenIntent(
                        createActivityIntent(
                            channelKey,
                            CHAT_SCREEN,
                            createChatIntent(CHAT_SCREEN).apply {
                                // The added category makes this intent differ from the content
                                // intent under Intent.filterEquals, so the two PendingIntents stay
                                // apart despite sharing a request code.
                                addCategory(Intent.CATEGORY_DEFAULT)
                                `package` = context.packageName
                                // FLAG_ACTIVITY_NEW_DOCUMENT is added only when extras were given.
                                extras?.let {
                                    putExtras(it)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                }
                            }
                        ),
                        true
                    )
                }
            }
            .build()

        // Posted through notifyById under the channel key, the same key used for every message of
        // that channel.
        notificationManager.notifyById(channelKey, notification)
    }

    /**
     * Marks the heads up as enabled for this notification
     */
    public fun enableHeadsUp() : ChatMessageNotification {
        // Returns this so it can be chained, for example
        // ChatMessageNotification(...).enableHeadsUp().show().
        headsUpEnabled = true
        return this
    }

    /**
     * Activity class name used with setClassName for the content and full-screen intents.
     */
    private companion object {
        /** The chat screen, by name as the call notification names the call screen. */
        const val CHAT_SCREEN = "com.privator.android_sdk.chat.PrivatorChatActivity"
    }
}
