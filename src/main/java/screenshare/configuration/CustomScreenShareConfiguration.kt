/*
 * Holds a screen-share configuration pairing a capability set with options, both defaulting to the
 * nested implementations. Only this module can construct it, through the internal constructor.
 * Each serial name gives kotlinx.serialization a fixed type discriminator for polymorphic
 * encoding. Parcelize lets instances travel in Android parcels.
 */
package screenshare.configuration

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.android_sdk.tool_configuration.screen_share.CustomScreenShareConfiguration")
@Parcelize
data class CustomScreenShareConfiguration internal constructor(
    override val capabilitySet: CapabilitySet = DefaultCapabilitySet(),
    override val optionSet: ScreenShareOptions = Options()
) : ShareConfiguration {

    /**
     * Has no properties; it only fills the capability slot.
     */
    @Serializable
    @SerialName("com.privator.android_sdk.tool_configuration.screen_share.CustomScreenShareConfiguration.CapabilitySet")
    @Parcelize
    internal class DefaultCapabilitySet : CapabilitySet

    /**
     * mode becomes 0 when it is left out or missing from serialized input.
     */
    @Serializable
    @SerialName("com.privator.android_sdk.tool_configuration.screen_share.CustomScreenShareConfiguration.Options")
    @Parcelize
    internal data class Options(override val mode: Int = 0) : ScreenShareOptions
}
