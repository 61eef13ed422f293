package bluetooth.listeners

import android.bluetooth.BluetoothHeadset

/**
 * Headset listener
 */
internal interface HeadsetListener {

    /**
     * Called when the headset profile service connection is established.
     */
    fun onServiceConnected()

    /**
     * @param headset The service associated with the proxy
     */
    fun onHeadsetConnected(headset: BluetoothHeadset)

    /**
     * @param headset The service associated with the proxy
     */
    fun onHeadsetDisconnected(headset: BluetoothHeadset)

    /**
     * Called when no headset proxy can be had: no adapter, or the request was refused.
     */
    fun onHeadsetUnavailable() = Unit
}
