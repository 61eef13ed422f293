package tool_configuration.call

import app.input.model.CallInput
import telvinix.ConfigurationHolder

/**
 * Defines a [CallInput] that has a whiteboard configuration
 *
 * @property whiteboard [ConfigurationHolder] to define desired whiteboard behaviour
 */
interface WhiteboardCapability<T : CallInput> : CallInput {
    /**
     * May be null; CustomCapabilitySet stores null when no whiteboard configuration is given.
     */
    val whiteboard: ConfigurationHolder?
}
