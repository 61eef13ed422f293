/*
 * Orders Bluetooth devices by the last-connection timestamps that BluetoothUuidUtils stores,
 * newest first. Both timestamps are read from SharedPreferences on every comparison. Devices that
 * were never saved read as 0L, so they sort after any saved device.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.audio.getAliasOrName
import audio.device.AppGraph
import logging.PriorityLogger
import java.util.Comparator

class LastConnectionComparator(private val applicationContext: Context) :
    Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        AppGraph.instance.logger?.verbose(
            message = "LastConnectionBluetoothDeviceComparator.compare | comparing bluetooth device for sorting ${
                a.getAliasOrName()
            } | ${b.getAliasOrName()}..."
        )

        val lastConnection1: Long =
            BluetoothUuidUtils.getLastConnection(
                applicationContext,
                a
            )
        val lastConnection2: Long =
            BluetoothUuidUtils.getLastConnection(
                applicationContext,
                b
            )
        // Most recently connected devices come first
        return if (lastConnection1 > lastConnection2) {
            -1
        } else if (lastConnection1 < lastConnection2) {
            // For example, a at 1000 and b at 2000 returns 1, which places b before a.
            1
        } else {
            // Equal timestamps, including two unsaved devices at 0L, compare as equal, so a stable
            // sort keeps their input order.
            0
        }
    }
}
