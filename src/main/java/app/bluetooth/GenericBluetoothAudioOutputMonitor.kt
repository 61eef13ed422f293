package app.bluetooth

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import audio.device.AppGraph
import call.audio.AudioDevice
import logging.log

/**
 * Finds Bluetooth headsets without the Bluetooth API, from the SCO outputs the AudioManager lists,
 * so it works without the Bluetooth connect permission. Each one is reported as a connected
 * headset named by its product name.
 */
class GenericBluetoothAudioOutputMonitor(applicationContext: Context) :
    BluetoothAudioOutputMonitor(applicationContext) {

    private val audioManager by lazy {
        applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private val devices = mutableMapOf<Int, AudioDevice.BluetoothDevice>()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            addedDevices.filter { it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }.forEach { info ->
                val device = info.toBluetoothDevice()
                devices[info.id] = device
                onDeviceAttached(device)
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            removedDevices.forEach { info ->
                devices.remove(info.id)?.let { onDeviceDetached(it) }
            }
        }
    }

    /**
     * An observer added while running is told of the headsets already reported.
     */
    override fun addObserver(observer: DeviceMonitorListener<AudioDevice.BluetoothDevice>) {
        super.addObserver(observer)
        mainHandler.post {
            if (state == MonitorState.RUNNING) devices.values.forEach { observer.onDeviceAttached(it) }
        }
    }

    private fun AudioDeviceInfo.toBluetoothDevice(): AudioDevice.BluetoothDevice {
        val name = productName?.toString()
        return AudioDevice.BluetoothDevice(address.takeUnless { it.isNullOrEmpty() } ?: name ?: id.toString()).also {
            it.deviceName = name
            it.alias = name
            it.hardwareName = address
            it.state = AudioDevice.BluetoothDevice.BluetoothState.CONNECTED
        }
    }

    override fun start() {
        super.start()
        AppGraph.instance.logger?.log(2, message = "GenericBluetoothAudioOutputMonitor.start | listening for sco outputs...")
        // Registering reports the outputs already present through onAudioDevicesAdded.
        audioManager.registerAudioDeviceCallback(callback, mainHandler)
    }

    override fun stop() {
        audioManager.unregisterAudioDeviceCallback(callback)
        devices.values.forEach { onDeviceDetached(it) }
        devices.clear()
        super.stop()
    }

    override fun onScoAudioConnected() = Unit
    override fun onScoAudioDisconnected() = Unit
    override fun onScoAudioConnecting() = Unit
    override fun onBluetoothEnabled() = Unit
    override fun onBluetoothDisabled() = Unit
    override fun onHeadsetProxyConnected(bluetoothHeadSet: BluetoothHeadset) = Unit
    override fun onHeadsetProxyDisconnected(bluetoothHeadSet: BluetoothHeadset) = Unit
    override fun onDeviceConnecting(device: BluetoothDevice) = Unit
    override fun onDeviceConnected(device: BluetoothDevice) = Unit
    override fun onDeviceDisconnected(device: BluetoothDevice) = Unit
}
