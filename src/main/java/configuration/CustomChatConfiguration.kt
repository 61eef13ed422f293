/*
 * Describes a chat tool's configuration as a tree that can be carried both as
 * kotlinx.serialization data and as an Android Parcel. The top object pairs a capability set with
 * chat options. The capability set holds up to three per-call-type call configurations, and each
 * of those pairs file share, screen share and whiteboard settings with call options. Every level
 * writes its children with writeParcelable and rebuilds them in its CREATOR in the same order, so
 * the write and read sequences must be changed together whenever a field is added, removed or
 * reordered.
 */
package configuration

import android.os.Parcel
import android.os.Parcelable
import call.CallOptions
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tool_configuration.call.OptionSet as CallOptionSet
import fileshare.FileShareConfiguration
import screenshare.configuration.ShareConfiguration
import telvinix.ConfigurationHolder

@Serializable
@SerialName("com.privator.android_sdk.tool_configuration.chat.CustomChatConfiguration")
data class CustomChatConfiguration(
    @Required
    override val capabilitySet: CapabilitySet = CustomCapabilitySet(),
    @Required
    override val optionSet: OptionSet = ChatOptions(),
) : ConfigurationTransformer,
    Parcelable {
    /**
     * Each of the three slots is null when that kind of call has no configuration, and that null
     * is kept through both encodings.
     */
    @Serializable
    @SerialName("com.privator.android_sdk.tool_configuration.chat.CustomChatConfiguration.CustomCapabilitySet")
    data class CustomCapabilitySet(
        @Required
        override val audioCallConfiguration: ConfigurationSetMapper? = null,
        @Required
        override val audioUpgradableCallConfiguration: ConfigurationSetMapper? = null,
        @Required
        override val audioVideoCallConfiguration: ConfigurationSetMapper? = null,
    ) : CapabilitySet,
        Parcelable {
        /**
         * Inside this class, the name CustomCapabilitySet resolves to the nested type below rather
         * than the outer chat one, which is why the default value is written qualified.
         */
        @Serializable
        @SerialName("com.privator.android_sdk.tool_configuration.chat.CustomChatConfiguration.CustomCapabilitySet.CustomCallConfiguration")
        data class CustomCallConfiguration(
            @Required
            override val capabilitySet: ChatConfigurationSet = CustomCallConfiguration.CustomCapabilitySet(),
            @Required
            override val optionSet: CallOptionSet = CallOptions(),
        ) : ConfigurationSetMapper,
            Parcelable {
            /**
             * The fields are private vars exposed only through read-only getters, so callers
             * cannot change them. kotlinx.serialization keys them by their property names, leading
             * underscores included.
             */
            @Serializable
            @SerialName("com.privator.android_sdk.tool_configuration.chat.CustomChatConfiguration.CustomCapabilitySet.CustomCallConfiguration.CustomCapabilitySet")
            data class CustomCapabilitySet(
                @Required
                private var _fileShare: FileShareConfiguration? = null,
                @Required
                private var _screenShare: ShareConfiguration? = null,
                @Required
                private var _whiteboard: ConfigurationHolder? = null,
            ) : ChatConfigurationSet,
                Parcelable {

                override val fileShare: FileShareConfiguration?
                    get() = _fileShare

                override val screenShare: ShareConfiguration?
                    get() = _screenShare

                override val whiteboard: ConfigurationHolder?
                    get() = _whiteboard

                /**
                 * Zero means the parcel carries no file descriptors.
                 */
                override fun describeContents(): Int {
                    return 0
                }

                /**
                 * writeParcelable stores each value's class name and contents, or a null marker,
                 * in this order: file share, screen share, whiteboard.
                 */
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    with(dest) {
                        writeParcelable(_fileShare, flags)
                        writeParcelable(_screenShare, flags)
                        writeParcelable(_whiteboard, flags)
                    }
                }

                /**
                 * Naming the companion CREATOR gives the class the static CREATOR field that
                 * Android looks up when reading a Parcelable.
                 */
                companion object CREATOR :
                    Parcelable.Creator<CustomCallConfiguration.CustomCapabilitySet> {
                    /**
                     * Reads the three values back in write order. Any of them may come back null,
                     * which the nullable fields accept.
                     */
                    override fun createFromParcel(parcel: Parcel) =
                        CustomCallConfiguration.CustomCapabilitySet(
                            _fileShare = parcel.readParcelable(
                                CustomCallConfiguration.CustomCapabilitySet::class.java.classLoader,
                            ),
                            _screenShare = parcel.readParcelable(
                                CustomCallConfiguration.CustomCapabilitySet::class.java.classLoader,
                            ),
                            _whiteboard = parcel.readParcelable(
                                CustomCallConfiguration.CustomCapabilitySet::class.java.classLoader,
                            ),
                        )

                    /**
                     * Returns an array filled with nulls, as Parcelable.Creator requires for typed
                     * arrays.
                     */
                    override fun newArray(size: Int) =
                        arrayOfNulls<CustomCallConfiguration.CustomCapabilitySet?>(
                            size,
                        )
                }
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * The capability set is written first and the option set second, and createFromParcel
             * below reads them in that order.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeParcelable(capabilitySet, flags)
                    writeParcelable(optionSet, flags)
                }
            }

            companion object CREATOR :
                Parcelable.Creator<CustomCallConfiguration> {
                /**
                 * The !! throws NullPointerException if either slot in the parcel holds null.
                 * writeToParcel here never writes a null, because both properties are non-null.
                 */
                override fun createFromParcel(parcel: Parcel) =
                    CustomCallConfiguration(
                        capabilitySet = parcel.readParcelable(
                            CustomCallConfiguration::class.java.classLoader,
                        )!!,
                        optionSet = parcel.readParcelable(
                            CustomCallConfiguration::class.java.classLoader,
                        )!!,
                    )

                override fun newArray(size: Int) =
                    arrayOfNulls<CustomCallConfiguration?>(
                        size,
                    )
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order audio, audio-upgradable, audio-video must match the reads in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeParcelable(audioCallConfiguration, flags)
                writeParcelable(audioUpgradableCallConfiguration, flags)
                writeParcelable(audioVideoCallConfiguration, flags)
            }
        }

        companion object CREATOR :
            Parcelable.Creator<CustomChatConfiguration.CustomCapabilitySet> {
            /**
             * This class's loader is used to resolve whichever concrete class name was written for
             * each slot.
             */
            override fun createFromParcel(parcel: Parcel) =
                CustomChatConfiguration.CustomCapabilitySet(
                    audioCallConfiguration = parcel.readParcelable(
                        CustomChatConfiguration.CustomCapabilitySet::class.java.classLoader,
                    ),
                    audioUpgradableCallConfiguration = parcel.readParcelable(
                        CustomChatConfiguration.CustomCapabilitySet::class.java.classLoader,
                    ),
                    audioVideoCallConfiguration = parcel.readParcelable(
                        CustomChatConfiguration.CustomCapabilitySet::class.java.classLoader,
                    ),
                )

            override fun newArray(size: Int) =
                arrayOfNulls<CustomChatConfiguration.CustomCapabilitySet?>(
                    size,
                )
        }
    }

    /**
     * Carries no data of its own, but gives the top configuration a non-null default option set.
     */
    @Serializable
    @SerialName("com.privator.android_sdk.tool_configuration.chat.CustomChatConfiguration.ChatOptions")
    class ChatOptions : OptionSet, Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // no fields to write, only a marker value
            with(dest) {
                // Writing the int 1 keeps the entry from being empty. createFromParcel must read
                // exactly this one int so that later reads stay aligned.
                writeInt(1)
            }
        }

        companion object CREATOR : Parcelable.Creator<ChatOptions> {
            override fun createFromParcel(parcel: Parcel) = ChatOptions().apply {
                // The value read is discarded without being checked.
                parcel.readInt()
            }

            override fun newArray(size: Int) = arrayOfNulls<ChatOptions?>(
                size,
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Example: a default CustomChatConfiguration() writes the CustomCapabilitySet class name
     * followed by three null markers, then the ChatOptions class name followed by the int 1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeParcelable(capabilitySet, flags)
            writeParcelable(optionSet, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CustomChatConfiguration> {
        /**
         * A parcel from another writer must hold non-null values in both positions, or the !!
         * assertions throw NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = CustomChatConfiguration(
            capabilitySet = parcel.readParcelable(CustomChatConfiguration::class.java.classLoader)!!,
            optionSet = parcel.readParcelable(CustomChatConfiguration::class.java.classLoader)!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<CustomChatConfiguration?>(
            size,
        )
    }
}
