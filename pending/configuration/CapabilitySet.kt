package configuration

import app.input.model.CallInput

/**
 * Holds one mapper each for chat, group and call capabilities.
 */
interface CapabilitySet : CallInput {
    val chatCapabilities: ConfigurationSetMapper
    val groupCapabilities: ConfigurationSetMapper
    val callCapabilities: ConfigurationSetMapper
}
