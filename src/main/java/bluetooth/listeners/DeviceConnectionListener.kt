/*
 * Callbacks that follow one Bluetooth device through connecting, connected and disconnected, each
 * naming the device.
 */
package bluetooth.listeners

import android.bluetooth.BluetoothDevice

internal interface DeviceConnectionListener {

    fun onDeviceConnecting(device: BluetoothDevice)

    fun onDeviceConnected(device: BluetoothDevice)

    fun onDeviceDisconnected(device: BluetoothDevice)
}
