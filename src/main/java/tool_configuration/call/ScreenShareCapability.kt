package tool_configuration.call

import app.input.model.CallInput
import screenshare.configuration.ShareConfiguration

/**
 * Defines a [CallInput] that has a screen share configuration
 *
 * @property screenShare [ShareConfiguration] to define desired screen share behaviour
 */
interface ScreenShareCapability<T : CallInput> : CallInput {
    /**
     * May be null; CustomCapabilitySet stores null when no screen share configuration is given.
     */
    val screenShare: ShareConfiguration?
}
