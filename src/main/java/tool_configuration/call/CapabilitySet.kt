package tool_configuration.call

import configuration.ConfigurationTransformer

/**
 * Call user inputs
 *
 * @property chat [ConfigurationTransformer] to set the chat parameters
 * @property fileShare [FileShareConfiguration]
 * @property screenShare [ShareConfiguration]
 * @property whiteboard [ConfigurationHolder]
 */
interface CapabilitySet :
    FileShareCapability<CapabilitySet>,
    WhiteboardCapability<CapabilitySet>,
    ScreenShareCapability<CapabilitySet> {
    /**
     * May be null; CustomCapabilitySet stores null here when no chat configuration is passed to
     * it.
     */
    val chat: ConfigurationTransformer?
}
