package app.audio.routing

import call.audio.AudioDevice

/**
 * @exclude
 * Interface for defining audio routing strategies for managing audio output devices.
 *
 * This interface specifies methods to handle changes in audio output devices,
 * including additions, removals, and selection events. Implementations can
 * define specific routing logic based on device state and user interactions.
 */
interface AudioRoutingStrategy {

    /**
     * Returns the device to route to after a device is added; the result is never null.
     */
    fun onDeviceAdded(
        addedAudioOutputDevice: AudioDevice,
        currentAudioOutputDevice: AudioDevice?,
        availableOutputDevices: List<AudioDevice>
    ): AudioDevice

    /**
     * Returns the device to route to after a device is removed; the result is never null.
     */
    fun onDeviceRemoved(
        removedAudioOutputDevice: AudioDevice,
        currentAudioOutputDevice: AudioDevice?,
        availableOutputDevices: List<AudioDevice>
    ): AudioDevice

    /**
     * Unlike the add and remove callbacks, the result may be null.
     */
    fun onDeviceSelected(
        currentAudioOutputDevice: AudioDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioDevice>
    ): AudioDevice?

    fun getDefaultDevice(): AudioDevice
}
