/*
 * Turns the headset profile's connection-state broadcasts into listener calls. The registered flag
 * makes register and unregister each take effect once, so a repeated call does nothing and
 * unregister never runs without a matching register.
 */
package bluetooth.proxy

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import bluetooth.listeners.ConnectionListener

/**
 * Passes the headset profile's connection state broadcasts on to [listener], for any device:
 * connecting and disconnected.
 */
internal class BluetoothProxy(private val listener: ConnectionListener) : BroadcastReceiver() {

    private var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the state extra counts as disconnected. Connected and disconnecting
        // states are ignored.
        when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
            BluetoothProfile.STATE_CONNECTING -> listener.onConnecting()
            BluetoothProfile.STATE_DISCONNECTED -> listener.onDisconnected()
        }
    }

    fun register(context: Context) {
        if (registered) return
        registered = true
        // The receiver is registered and unregistered on the application context.
        context.applicationContext.registerReceiver(this, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
    }

    fun unregister(context: Context) {
        if (!registered) return
        registered = false
        context.applicationContext.unregisterReceiver(this)
    }
}
