package device

import android.content.Context
import audio.device.AppGraph
import call.audio.AudioDevice
import resources.R

/**
 * Provides a mapping for the available [AudioDevice] to String representations.
 *
 * @property applicationContext The application context.
 *
 * @param applicationContext The application context.
 * @constructor Creates the service for the specified application context.
 */
class DefaultAudioOutputDeviceNameProvider(private val applicationContext: Context) : DeviceNameProvider {

    /**
     * Returns the string representation of the given [AudioDevice]
     *
     * @param audioOutputDevice The audio output device.
     * @return The string representation of the given AudioDevice
     */
    override fun nameOf(audioOutputDevice: AudioDevice): String {
        // A Bluetooth alias wins over the generic label. If resources is null or the alias and
        // string are both missing, the result is "".
        val stringRepresentation = when (audioOutputDevice) {
            is AudioDevice.BluetoothDevice -> audioOutputDevice.alias ?: applicationContext.resources?.getString(R.string.calmevo_audio_outputdevice_bluetooth)
            is AudioDevice.WiredHeadsetDevice -> applicationContext.resources?.getString(R.string.calmevo_audio_outputdevice_phone)
            is AudioDevice.LoudspeakerDevice -> applicationContext.resources?.getString(R.string.calmevo_audio_outputdevice_speaker)
            is AudioDevice.EarpieceDevice -> applicationContext.resources?.getString(R.string.calmevo_audio_outputdevice_earpiece)
            is AudioDevice.NoneDevice -> applicationContext.resources?.getString(R.string.calmevo_audio_outputdevice_none)
        } ?: ""
        // When no logger is available the call is skipped and the name is still returned.
        AppGraph.instance.logger?.info(2, message = "DefaulAudioOutputDeviceNameProvider.onStringRepresentationRequested | request string representation fot device $audioOutputDevice -> $stringRepresentation...")
        return stringRepresentation
    }
}
