/*
 * Stores per-device connection data in one private SharedPreferences file named after this
 * object's class. Keys are the device's hardware address plus a suffix: "_last_connection" holds a
 * Long timestamp and "_uuid" holds a UUID string. The getters fall back to 0L or null when nothing
 * is stored, and the savers overwrite earlier values with commit(). Each method logs through the
 * optional logger before touching storage.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import app.audio.getAliasOrName
import audio.device.AppGraph
import logging.PriorityLogger
import java.util.UUID

object BluetoothUuidUtils {
    /**
     * Returns the millisecond timestamp last written by saveLastConnection, or 0L for an address
     * never saved, so such devices rank oldest in LastConnectionComparator.
     */
    fun getLastConnection(applicationContext: Context, bluetoothDevice: BluetoothDevice): Long {
        AppGraph.instance.logger?.info(
            message = "BluetoothUUIDUtils.getLastConnectionForBluetoothDevice | retrieving last valid connection timestamp for device ${
                bluetoothDevice.getAliasOrName()
            } ..."
        )
        // All four methods open this same file name, so reads see what the save methods wrote;
        // renaming it in only one place would split the stored data.
        val sharedPreferences: SharedPreferences =
            applicationContext.getSharedPreferences(
                BluetoothUuidUtils::class.java.name + "",
                Context.MODE_PRIVATE
            )
        return sharedPreferences.getLong(
            bluetoothDevice.address + "_last_connection",
            0L
        )
    }

    /**
     * The UUID comes back as the text saveUuid stored, not as a UUID object, and is null when
     * nothing is stored for this address.
     */
    fun getUuid(applicationContext: Context, bluetoothDevice: BluetoothDevice): String? {
        AppGraph.instance.logger?.info(
            message = "BluetoothUUIDUtils.getUuidForBluetoothDevice | retrieving last valid connection uuid for device ${
                bluetoothDevice.getAliasOrName()
            } ..."
        )
        val sharedPreferences: SharedPreferences =
            applicationContext.getSharedPreferences(
                BluetoothUuidUtils::class.java.name + "",
                Context.MODE_PRIVATE
            )
        return sharedPreferences.getString(
            bluetoothDevice.address + "_uuid",
            null
        )
    }

    /**
     * The suppression silences lint about commit(), which writes synchronously on the calling
     * thread; its success flag is ignored.
     */
    @SuppressLint("ApplySharedPref")
    fun saveLastConnection(applicationContext: Context, bluetoothDevice: BluetoothDevice) {
        // Wall-clock milliseconds, so a device saved later gets a larger value and sorts ahead in
        // LastConnectionComparator.
        val last = System.currentTimeMillis()

        AppGraph.instance.logger?.info(
            message = "BluetoothUUIDUtils.saveLastConnectionForBluetoothDevice | saving last uuid valid connection timestamp ${last} for device ${
                bluetoothDevice.getAliasOrName()
            } ..."
        )

        val sharedPreferences: SharedPreferences =
            applicationContext.getSharedPreferences(
                BluetoothUuidUtils::class.java.name + "",
                Context.MODE_PRIVATE
            )
        sharedPreferences.edit().putLong(
            bluetoothDevice.address + "_last_connection",
            last
        ).commit()
    }

    @SuppressLint("ApplySharedPref")
    fun saveUuid(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice,
        uuid: UUID
    ) {
        AppGraph.instance.logger?.info(
            message = "BluetoothUUIDUtils.saveUuidForBluetoothDevice | saving valid UUID ${uuid} for device ${
                bluetoothDevice.getAliasOrName()
            } ..."
        )

        val sharedPreferences: SharedPreferences =
            applicationContext.getSharedPreferences(
                BluetoothUuidUtils::class.java.name + "",
                Context.MODE_PRIVATE
            )
        // toString() gives the standard hyphenated 36-character form, replacing any UUID stored
        // earlier for this address.
        sharedPreferences.edit().putString(
            bluetoothDevice.address + "_uuid",
            uuid.toString()
        ).commit()
    }
}
