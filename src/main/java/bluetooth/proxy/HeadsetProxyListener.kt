/*
 * Forwards each device's bond-state change with its new state. bind and unbind are guarded by the
 * registered flag, so repeated calls do nothing.
 */
package bluetooth.proxy

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import bluetooth.listeners.DeviceBondListener

/**
 * Passes the bond state broadcasts of Bluetooth devices on to [listener].
 */
internal class HeadsetProxyListener(private val listener: DeviceBondListener) : BroadcastReceiver() {

    private var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a device extra is dropped.
        val device = intent.bluetoothDevice() ?: return
        // A missing bond-state extra is reported as BOND_NONE.
        listener.onBondStateChanged(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
    }

    fun bind(context: Context) {
        if (registered) return
        registered = true
        context.applicationContext.registerReceiver(this, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    fun unbind(context: Context) {
        if (!registered) return
        registered = false
        context.applicationContext.unregisterReceiver(this)
    }
}
