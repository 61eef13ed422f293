/*
 * Decides how an incoming chat message reaches the user: as a heads-up notification, by starting
 * the chat activity directly, or by handing it to a ChatNotificationListener and then showing a
 * notification. The secondary constructor supplies the intent, message, title and listener that
 * launch needs. Instances made only through the primary constructor, including those restored from
 * a Parcel, lack these, and launch then throws on the lateinit access. Info and configuration live
 * in this class's own fields rather than in the base class storage, and only these fields are
 * parcelled.
 */
package app.chat2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.Q
import android.os.Parcel
import android.os.Parcelable
import app.call.device.BroadcastSender
import app.chat.notification.ChatMessageNotification
import app.launcher.PrivatorLauncherIntent as LauncherIntent
import chat2.IncomingChatMessage
import chat3.ChatInfo
import chat.notification.ChatNotificationListener
import com.privator.android_sdk.utils.LifecycleStateObserver
import configuration.ConfigurationTransformer
import configuration.CustomChatConfiguration

class IncomingChatLauncher(chatInfo: ChatInfo, chatConfiguration: ConfigurationTransformer = CustomChatConfiguration()) :
    ChatParameters(chatInfo, chatConfiguration), ChatActivityLauncher {

    /**
     * Shadows the base class's private chatInfo, and the public chatInfo property reads this copy.
     */
    private var chatInfo2: ChatInfo = chatInfo
    private var chatConfiguration2: ConfigurationTransformer = chatConfiguration
    private lateinit var privatorIntent: LauncherIntent
    private var title: String? = null
    private var useNotificationListener = false
    /**
     * Overriding the property routes all reads and writes to chatConfiguration2. The base class's
     * backing field keeps the constructor value.
     */
    override var chatConfiguration: ConfigurationTransformer
        get() = chatConfiguration2
        set(value) {
            chatConfiguration2 = value
        }
    val chatInfo: ChatInfo
        get() = chatInfo2
    lateinit var incomingChatMessage: IncomingChatMessage
    private lateinit var chatNotificationListener: ChatNotificationListener

    /**
     * Writes the shadow field directly, with the same effect as going through the overriding
     * setter.
     */
    override fun onChatInfo(chatConfiguration: ConfigurationTransformer) {
        chatConfiguration2 = chatConfiguration
    }

    constructor(chatInfo: ChatInfo,
                incomingChatMessage: IncomingChatMessage,
                privatorIntent: LauncherIntent,
                title: String?,
                chatNotificationListener: ChatNotificationListener)
            : this(chatInfo) {
        this.privatorIntent = privatorIntent
        this.title = title
        this.incomingChatMessage = incomingChatMessage
        this.chatNotificationListener = chatNotificationListener
    }

    @SuppressLint("NewApi")
    override fun enableNotification(): ChatActivityLauncher {
        // Makes launch take the listener path regardless of API level, foreground or lock state.
        useNotificationListener = true
        return this
    }

    @SuppressLint("NewApi")
    override fun launch(context: Context) {
        // After these putExtra calls the intent has an extras bundle, which the !! on the next
        // line relies on.
        privatorIntent.putExtra("CHAT_CALL_CONFIGURATION", chatConfiguration)
        privatorIntent.putExtra("INITIATOR_USER_ALIAS_KEY", incomingChatMessage.author)
        val chatMessageNotification = ChatMessageNotification(context, title, incomingChatMessage, privatorIntent.extras!!)
        val isForeground = BroadcastSender.isAppForeground(context)
        // When notifications are enabled, the stored listener is used. Otherwise, on API 29 and
        // above with the app in the foreground, a heads-up notification is shown and launch
        // returns. Below API 29, or when LifecycleStateObserver reports foreground and the device
        // is unlocked, the activity starts directly. For example, on API 30 with BroadcastSender
        // reporting background but the lifecycle in foreground and the device unlocked, the second
        // case applies. Any remaining case falls back to the stored listener.
        val chatNotificationListener = if (useNotificationListener) chatNotificationListener else {
            when {
                SDK_INT >= Q && isForeground -> return chatMessageNotification.enableHeadsUp().show()
                SDK_INT < Q || LifecycleStateObserver.isInForeground() && !BroadcastSender.isDeviceLocked(context) -> {
                    // Rebinds the intent's existing component class to the given context's
                    // package. This throws if the intent has no component.
                    privatorIntent.apply { setClassName(context, component!!.className) }
                    return context.startActivity(privatorIntent)
                }
                else -> chatNotificationListener
            }
        }
        // The listener sees the chat info and notification before the notification is shown.
        chatNotificationListener.onChatInfoChanged(chatInfo, chatMessageNotification)
        chatMessageNotification.show()
    }

    /**
     * Writes the shadow fields, so a configuration changed through onChatInfo or the setter is the
     * one parcelled.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(chatInfo2, flags)
        out.writeParcelable(chatConfiguration2, flags)
    }

    /**
     * Rebuilds through the primary constructor only. The message, intent, title and listener are
     * not in the parcel, so they stay uninitialized.
     */
    class IncomingChatLauncherCreator : Parcelable.Creator<IncomingChatLauncher> {
        override fun createFromParcel(`in`: Parcel): IncomingChatLauncher {
            return IncomingChatLauncher(
                `in`.readParcelable<ChatInfo>(IncomingChatLauncher::class.java.classLoader) as ChatInfo,
                `in`.readParcelable<ConfigurationTransformer>(IncomingChatLauncher::class.java.classLoader) as ConfigurationTransformer
            )
        }

        override fun newArray(size: Int): Array<IncomingChatLauncher?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncomingChatLauncher> = IncomingChatLauncherCreator()
    }
}
