package fileshare

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Default file share configuration.
 *
 * @param capabilitySet the capabilities of file share.
 * @param optionSet options for file share.
 */
@Serializable
@SerialName("com.example.android_sdk.tool_configuration.file_share.CustomFileShareConfiguration")
@Parcelize
data class CustomFileShareConfiguration constructor(
    /**
     * Capabilities of file share.
     */
    override val capabilitySet: CapabilitySet = CapabilitySetImpl(),
    /**
     * Options for file share.
     */
    override val optionSet: OptionSet = OptionSetImpl()
) : FileShareConfiguration {

    /**
     * Default implementation for [CapabilitySet] class.
     */
    @Serializable
    @SerialName("com.example.android_sdk.tool_configuration.file_share.CustomFileShareConfiguration.CapabilitySet")
    @Parcelize
    class CapabilitySetImpl : CapabilitySet

    /**
     * Default implementation for [OptionSet] class.
     */
    @Serializable
    @SerialName("com.example.android_sdk.tool_configuration.file_share.CustomFileShareConfiguration.Options")
    @Parcelize
    class OptionSetImpl : OptionSet
}
