package audio.device

import audio.router.RouterException
import call.audio.AudioDevice

/**
 * Told about the audio outputs of the running audio session. Each call carries the current
 * output (null before the first route) and the outputs available now, in registry order.
 */
interface AudioDeviceObserver {

    /** A monitor found [attachedAudioOutputDevice]. */
    fun onDeviceAttached(current: AudioDevice?, attachedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>)

    /** A monitor lost [detachedAudioOutputDevice]. */
    fun onDeviceDetached(current: AudioDevice?, detachedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>)

    /** Routing to [connectionFailedAudioOutputDevice] failed with [routingException]. */
    fun onConnectionFailed(
        current: AudioDevice?,
        connectionFailedAudioOutputDevice: AudioDevice,
        routingException: RouterException,
        availableOutputs: List<AudioDevice>
    )

    /**
     * The audio now goes to [selected]. [isAutoSelection] is true when the session picked it
     * rather than a route() call.
     */
    fun onDeviceSelected(current: AudioDevice?, selected: AudioDevice?, availableOutputs: List<AudioDevice>, isAutoSelection: Boolean)

    /** [addedDevice] entered the list of available outputs. */
    fun onDeviceAdded(current: AudioDevice?, addedDevice: AudioDevice?, availableOutputs: List<AudioDevice>)

    /** [updatedAudioOutputDevice] changed its state or battery level. */
    fun onDeviceUpdated(current: AudioDevice?, updatedAudioOutputDevice: AudioDevice, availableOutputs: List<AudioDevice>)
}
