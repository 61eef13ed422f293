package tool_configuration.call

import app.input.model.CallOutput
import call.RecordingType

/**
 * Call options
 *
 * @property isScreenShareEnabled `true` to allow screen shares, `false` otherwise
 * @property isFileShareEnabled `true` to allow file shares, `false` otherwise
 * @property isWhiteboardEnabled `true` to allow whiteboard, `false` otherwise
 * @property isChatEnabled `true` to allow chat messages, `false` otherwise
 * @property recordingOptions [RecordingType] to define the recording options
 */
interface OptionSet : CallOutput {
    val isFileShareEnabled: Boolean
    val isChatEnabled: Boolean
    val isScreenShareEnabled: Boolean
    /**
     * Recording is the only option typed as RecordingType; every other option here is a plain
     * on/off Boolean flag.
     */
    val recordingOptions: RecordingType
    val isWhiteboardEnabled: Boolean
}
