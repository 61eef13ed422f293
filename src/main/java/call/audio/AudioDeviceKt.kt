/*
 * Internal extension reporting whether an audio device is the Bluetooth subtype.
 */
package call.audio

internal fun AudioDevice.isBluetoothDevice(): Boolean {
    return this is AudioDevice.BluetoothDevice
}
