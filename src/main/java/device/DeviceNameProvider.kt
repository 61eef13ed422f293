/*
 * Gives a String name for an AudioDevice.
 */
package device

import call.audio.AudioDevice

interface DeviceNameProvider {

    fun nameOf(audioOutputDevice: AudioDevice): String
}
