/*
 * request only starts an asynchronous lookup; the proxy arrives later in onServiceConnected. That
 * callback stores the proxy in headset, which stop then closes and onServiceDisconnected clears.
 * Only headset-profile callbacks are acted on.
 */
package bluetooth.proxy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import bluetooth.listeners.HeadsetListener

/**
 * Asks the Bluetooth adapter for the headset profile proxy and hands it to [listener] when the
 * service connects; [HeadsetListener.onHeadsetUnavailable] when there is no adapter or the
 * request is refused. [stop] closes the proxy again.
 */
internal class HeadsetProxyRequest(
    private val applicationContext: Context,
    private val listener: HeadsetListener
) : BluetoothProfile.ServiceListener {

    private var headset: BluetoothHeadset? = null

    /**
     * Looked up again on each access. It is null when the system has no BluetoothManager or no
     * adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun request() {
        // A thrown exception, a null adapter and a false return from getProfileProxy all count as
        // not requested.
        val requested = runCatching {
            adapter?.getProfileProxy(applicationContext, this, BluetoothProfile.HEADSET)
        }.getOrNull() ?: false
        if (!requested) listener.onHeadsetUnavailable()
    }

    fun start() = request()

    fun stop() {
        // The field is cleared before closing, so a second stop returns at once. Any failure while
        // closing is swallowed.
        val proxy = headset ?: return
        headset = null
        runCatching { adapter?.closeProfileProxy(BluetoothProfile.HEADSET, proxy) }
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile != BluetoothProfile.HEADSET) return
        val bluetoothHeadset = proxy as BluetoothHeadset
        headset = bluetoothHeadset
        // onServiceConnected is called on the listener before onHeadsetConnected.
        listener.onServiceConnected()
        listener.onHeadsetConnected(bluetoothHeadset)
    }

    override fun onServiceDisconnected(profile: Int) {
        if (profile != BluetoothProfile.HEADSET) return
        // Nothing is reported when no proxy is stored, for example after stop has already cleared
        // it.
        val bluetoothHeadset = headset ?: return
        headset = null
        listener.onHeadsetDisconnected(bluetoothHeadset)
    }
}
