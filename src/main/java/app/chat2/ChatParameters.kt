/*
 * Carries a ChatInfo and a chat configuration through a Parcel, and lets ChatCallback.onChatInfo
 * replace the configuration. The info is written first and the configuration second, and the
 * CREATOR reads them back in that same order.
 */
package app.chat2

import android.os.Parcel
import android.os.Parcelable
import chat3.ChatCallback
import chat3.ChatInfo
import configuration.ConfigurationTransformer
import configuration.CustomChatConfiguration

@Suppress("UNCHECKED_CAST")
open class ChatParameters(private val chatInfo: ChatInfo, chatConfiguration: ConfigurationTransformer = CustomChatConfiguration()) : ChatSettings, ChatCallback, Parcelable {
    /**
     * Open, so a subclass can redirect where the configuration is stored. Outside code can only
     * change it through onChatInfo.
     */
    open var chatConfiguration: ConfigurationTransformer = chatConfiguration
        protected set

    override fun onChatInfo(chatConfiguration: ConfigurationTransformer) {
        this.chatConfiguration = chatConfiguration
    }

    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(chatInfo, flags)
        out.writeParcelable(chatConfiguration, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatParameters?> = object : Parcelable.Creator<ChatParameters?> {
            // The reads must mirror the order in writeToParcel. A null or wrongly typed value
            // fails the cast and throws. The default CustomChatConfiguration is never used here,
            // because both arguments are always supplied.
            override fun createFromParcel(`in`: Parcel) = ChatParameters(
                    `in`.readParcelable<Parcelable>(ChatParameters::class.java.classLoader) as ChatInfo,
                    `in`.readParcelable<Parcelable>(ChatParameters::class.java.classLoader) as ConfigurationTransformer)

            override fun newArray(size: Int): Array<ChatParameters?> = arrayOfNulls(size)
        }
    }
}
