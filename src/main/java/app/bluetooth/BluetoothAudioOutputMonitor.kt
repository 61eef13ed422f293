package app.bluetooth

import android.bluetooth.BluetoothHeadset
import android.content.Context
import app.audio.monitor.BaseAudioOutputDeviceMonitor
import app.audio.monitor.DeviceMonitorListener
import app.support.ExecutorProvider
import bluetooth.listeners.DeviceConnectionListener
import call.audio.AudioDevice
import java.lang.reflect.Proxy
import observer.ObserverApi
import observer.ObserverCollection

/**
 * A monitor of Bluetooth headsets. Subclasses get the adapter, SCO, headset proxy and device
 * connection events through the callbacks below, from whatever source they listen to.
 */
@Suppress("UNCHECKED_CAST")
abstract class BluetoothAudioOutputMonitor(protected val applicationContext: Context) :
    BaseAudioOutputDeviceMonitor<AudioDevice.BluetoothDevice>(
        Proxy.newProxyInstance(
            ObserverApi::class.java.classLoader,
            arrayOf(ObserverApi::class.java),
            ObserverCollection<DeviceMonitorListener<AudioDevice.BluetoothDevice>>(ExecutorProvider.defaultDispatcher)
        ) as ObserverApi<DeviceMonitorListener<AudioDevice.BluetoothDevice>>
    ),
    DeviceConnectionListener {

    abstract fun onScoAudioConnected()

    abstract fun onScoAudioDisconnected()

    abstract fun onScoAudioConnecting()

    abstract fun onBluetoothEnabled()

    abstract fun onBluetoothDisabled()

    abstract fun onHeadsetProxyConnected(bluetoothHeadSet: BluetoothHeadset)

    abstract fun onHeadsetProxyDisconnected(bluetoothHeadSet: BluetoothHeadset)
}
