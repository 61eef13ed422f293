package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import app.audio.canConnect
import app.audio.getConnectableDevices
import app.audio.getConnectionStatus
import app.audio.getDisconnectedDeviceUuidsMap
import app.audio.toAudioOutputDevice
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import app.support.DelayedRunner
import audio.device.AppGraph
import bluetooth.listeners.HeadsetListener
import bluetooth.proxy.HeadsetProxyManager
import bluetooth.proxy.HeadsetProxyRequest
import call.audio.AudioDevice
import java.util.concurrent.Executors
import logging.log

/**
 * Finds Bluetooth headsets through the headset profile: the connected ones with their state
 * (connected, active, playing audio) and, when the session's discovery options ask for it, bonded
 * headsets nearby that accept a connection (reported as available). It follows the adapter, SCO
 * and headset connection broadcasts while it runs.
 */
@SuppressLint("MissingPermission")
class AudioOutputMonitor(applicationContext: Context) :
    BluetoothAudioOutputMonitor(applicationContext) {

    private var headset: BluetoothHeadset? = null

    /**
     * The devices reported as attached, by address.
     */
    private val attached = mutableMapOf<String, AudioDevice.BluetoothDevice>()

    private val mainHandler = DelayedRunner(applicationContext.mainLooper)

    private val discoveryExecutor by lazy { Executors.newSingleThreadExecutor() }

    private val headsetProxyManager = HeadsetProxyManager(this)

    private val headsetProxyRequest = HeadsetProxyRequest(applicationContext, object : HeadsetListener {
        override fun onServiceConnected() = Unit

        override fun onHeadsetConnected(headset: BluetoothHeadset) = onHeadsetProxyConnected(headset)

        override fun onHeadsetDisconnected(headset: BluetoothHeadset) = onHeadsetProxyDisconnected(headset)
    })

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED ->
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> onBluetoothEnabled()
                        BluetoothAdapter.STATE_OFF -> onBluetoothDisabled()
                    }
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED ->
                    when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> onScoAudioConnected()
                        AudioManager.SCO_AUDIO_STATE_CONNECTING -> onScoAudioConnecting()
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> onScoAudioDisconnected()
                    }
            }
        }
    }

    private var receiverRegistered = false

    /**
     * Like the other monitors, an observer added while running is told of the devices already
     * reported; the devices are read on the main thread, where they change.
     */
    override fun addObserver(observer: DeviceMonitorListener<AudioDevice.BluetoothDevice>) {
        super.addObserver(observer)
        mainHandler.post {
            if (state == MonitorState.RUNNING) attached.values.forEach { observer.onDeviceAttached(it) }
        }
    }

    override fun start() {
        super.start()
        if (!receiverRegistered) {
            receiverRegistered = true
            applicationContext.applicationContext.registerReceiver(receiver, IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            })
        }
        headsetProxyManager.bind(applicationContext)
        headsetProxyRequest.start()
    }

    override fun stop() {
        if (receiverRegistered) {
            receiverRegistered = false
            applicationContext.applicationContext.unregisterReceiver(receiver)
        }
        headsetProxyManager.unbind(applicationContext)
        headsetProxyRequest.stop()
        headset = null
        detachAll()
        super.stop()
    }

    /**
     * Reports [device] with the state the headset gives it now.
     */
    private fun attach(device: BluetoothDevice) {
        val bluetoothHeadset = headset ?: return
        val audioDevice = device.toAudioOutputDevice(bluetoothHeadset.getConnectionStatus(device))
        attached[device.address] = audioDevice
        onDeviceAttached(audioDevice)
    }

    private fun detach(address: String) {
        val audioDevice = attached.remove(address) ?: return
        audioDevice.state = AudioDevice.BluetoothDevice.BluetoothState.DISCONNECTED
        onDeviceDetached(audioDevice)
    }

    private fun detachAll() {
        attached.keys.toList().forEach { detach(it) }
    }

    private fun refreshConnected() {
        headset?.connectedDevices?.forEach { attach(it) }
    }

    /**
     * Tries the bonded headsets that are not connected, newest connection first, on a background
     * thread; the ones that accept a connection are reported as available.
     */
    private fun discoverNearbyHeadsets(bluetoothHeadset: BluetoothHeadset) {
        val discover = AppGraph.instance.options?.outputOptions?.bluetoothHeadsetDiscoveryOptions?.discoverNearbyHeadsets ?: false
        if (!discover) return
        val uuidsByDevice = bluetoothHeadset.getDisconnectedDeviceUuidsMap(applicationContext)
        val candidates = bluetoothHeadset.getConnectableDevices().sortedWith(LastConnectionComparator(applicationContext))
        discoveryExecutor.execute {
            candidates.forEach { device ->
                val reachable = uuidsByDevice[device].orEmpty().any { device.canConnect(applicationContext, it) }
                if (!reachable) return@forEach
                mainHandler.post {
                    if (headset == null || attached.containsKey(device.address)) return@post
                    val audioDevice = device.toAudioOutputDevice(bluetoothHeadset.getConnectionStatus(device, true))
                    attached[device.address] = audioDevice
                    onDeviceAttached(audioDevice)
                }
            }
        }
    }

    override fun onHeadsetProxyConnected(bluetoothHeadSet: BluetoothHeadset) {
        AppGraph.instance.logger?.log(2, message = "AudioOutputMonitor.onHeadsetProxyConnected | headset proxy connected...")
        headset = bluetoothHeadSet
        refreshConnected()
        discoverNearbyHeadsets(bluetoothHeadSet)
    }

    override fun onHeadsetProxyDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        headset = null
        detachAll()
    }

    override fun onDeviceConnected(device: BluetoothDevice) = attach(device)

    override fun onDeviceDisconnected(device: BluetoothDevice) = detach(device.address)

    /**
     * The device became the active headset: its new state is reported.
     */
    override fun onDeviceConnecting(device: BluetoothDevice) = refreshConnected()

    override fun onScoAudioConnected() = refreshConnected()

    override fun onScoAudioDisconnected() = refreshConnected()

    override fun onScoAudioConnecting() = Unit

    override fun onBluetoothEnabled() {
        if (headset == null) headsetProxyRequest.start()
    }

    override fun onBluetoothDisabled() {
        headsetProxyRequest.stop()
        headset = null
        detachAll()
    }
}
