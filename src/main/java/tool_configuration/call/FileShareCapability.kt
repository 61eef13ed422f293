package tool_configuration.call

import app.input.model.CallInput
import fileshare.FileShareConfiguration

/**
 * Defines a [CallInput] that has a file share configuration
 *
 * @property fileShare [FileShareConfiguration] to define desired fileShare behaviour
 */
interface FileShareCapability<T : CallInput> : CallInput {
    /**
     * May be null; CustomCapabilitySet stores null when no file share configuration is given.
     */
    val fileShare: FileShareConfiguration?
}
