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
}
