/*
 * Callback delivering a Bluetooth device with its new integer bond state.
 */
package bluetooth.listeners

import android.bluetooth.BluetoothDevice

/**
 * Device bond listener
 */
internal interface DeviceBondListener {

    fun onBondStateChanged(device: BluetoothDevice, bondState: Int)
}
