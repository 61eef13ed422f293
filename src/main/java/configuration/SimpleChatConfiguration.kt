/*
 * Serializable, parcelable chat configuration holding a capability set and an option set, each
 * with a default. By default it offers upgradable-audio and audio-video calls with default
 * file-share, screen-share and whiteboard settings. writeToParcel and the CREATOR's
 * createFromParcel must keep the same field order.
 */
package configuration

import android.os.Parcel
import android.os.Parcelable
import fileshare.CustomFileShareConfiguration
import screenshare.configuration.CustomScreenShareConfiguration
import telvinix.CustomWhiteboardConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name replaces the class's own qualified name in serialized form.
 */
@Serializable
@SerialName("com.privator.android_sdk.tool_configuration.chat.SimpleChatConfiguration")
data class SimpleChatConfiguration(
    // the same call configuration instance is shared by both entries
    override val capabilitySet: CapabilitySet = CustomChatConfiguration.CustomCapabilitySet.CustomCallConfiguration(
        CustomChatConfiguration.CustomCapabilitySet.CustomCallConfiguration.CustomCapabilitySet(
            CustomFileShareConfiguration(),
            CustomScreenShareConfiguration(),
            CustomWhiteboardConfiguration()
        )
    ).let { callConfiguration ->
        CustomChatConfiguration.CustomCapabilitySet(
            audioUpgradableCallConfiguration = callConfiguration,
            audioVideoCallConfiguration = callConfiguration
        )
    },
    override val optionSet: OptionSet = CustomChatConfiguration.ChatOptions(),
) :
    ConfigurationTransformer,
    Parcelable {

    // Writes capabilitySet and then optionSet; createFromParcel reads them back positionally in
    // that order, so both methods must change together.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(capabilitySet, flags)
        parcel.writeParcelable(optionSet, flags)
    }

    override fun describeContents(): Int {
        // 0 means the contents hold no file descriptors.
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Parcel looks up by name when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleChatConfiguration> = SimpleChatConfigurationCreator()
    }

    class SimpleChatConfigurationCreator : Parcelable.Creator<SimpleChatConfiguration> {
        /**
         * The !! assertions turn a null entry in the parcel into a NullPointerException instead of
         * a null property.
         */
        override fun createFromParcel(parcel: Parcel): SimpleChatConfiguration {
            return SimpleChatConfiguration(
                parcel.readParcelable(SimpleChatConfiguration::class.java.classLoader)!!,
                parcel.readParcelable(SimpleChatConfiguration::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<SimpleChatConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
