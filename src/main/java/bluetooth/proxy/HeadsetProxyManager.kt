/*
 * One receiver handles two headset actions. It first reads the device, then branches on the
 * action, and for connection changes also on the state extra. bind registers for both actions at
 * once. Together with unbind it is guarded by the registered flag, so repeated calls do nothing.
 * The bluetoothDevice extension below reads the device extra for this receiver and for
 * HeadsetProxyListener.
 */
package bluetooth.proxy

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import bluetooth.listeners.DeviceConnectionListener

/**
 * Passes the per-device broadcasts of the headset profile on to [listener]: a device connected or
 * disconnected, and a device that became the active headset, which is reported through
 * [DeviceConnectionListener.onDeviceConnecting] (its audio link is about to come up).
 */
internal class HeadsetProxyManager(private val listener: DeviceConnectionListener) : BroadcastReceiver() {

    private var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        // Both actions name a device, and an intent without one is dropped before the action is
        // looked at.
        val device = intent.bluetoothDevice() ?: return
        when (intent.action) {
            // Any change of the active device is reported as connecting for the device the intent
            // names.
            ACTION_ACTIVE_DEVICE_CHANGED -> listener.onDeviceConnecting(device)
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ->
                when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                    BluetoothProfile.STATE_CONNECTED -> listener.onDeviceConnected(device)
                    BluetoothProfile.STATE_DISCONNECTED -> listener.onDeviceDisconnected(device)
                }
        }
    }

    fun bind(context: Context) {
        if (registered) return
        registered = true
        context.applicationContext.registerReceiver(this, IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(ACTION_ACTIVE_DEVICE_CHANGED)
        })
    }

    fun unbind(context: Context) {
        if (!registered) return
        registered = false
        context.applicationContext.unregisterReceiver(this)
    }

    companion object {
        /** BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED, a system API. */
        const val ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"
    }
}

/**
 * The class-typed getParcelableExtra exists only from API 33. Older versions use the deprecated
 * untyped overload. Both return null when the extra is absent.
 */
internal fun Intent.bluetoothDevice(): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }
