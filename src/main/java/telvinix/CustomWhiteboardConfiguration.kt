/*
 * Parcelable, serializable pairing of a capability set and an option set; both default to empty
 * nested types, and @Required still demands both fields in serialized input.
 */
package telvinix

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class CustomWhiteboardConfiguration(
    @Required override val capabilitySet: Capabilities = CapabilitySet(),
    @Required override val optionSet: OptionSet = Options()
) : ConfigurationHolder {

    @Parcelize
    @Serializable
    class CapabilitySet : Capabilities

    @Parcelize
    @Serializable
    class Options : OptionSet
}
