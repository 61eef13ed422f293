/*
 * Routes Bluetooth audio output monitoring to one of two inner monitors, chosen by each value of
 * BluetoothPermissionState.bluetoothState: true picks the advanced factory's monitor and false the
 * generic one. The flow is collected on the main dispatcher, so no monitor is selected until the
 * first value arrives. Observers and start/stop calls are recorded here and passed on to whichever
 * monitor is selected.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import audio.device.BluetoothPermissionState
import call.audio.AudioDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ApiAwareBluetoothAudioOutputMonitor(
    applicationContext: Context,
    genericBluetoothAudioOutputMonitorFactory: BluetoothAudioOutputMonitorFactory = ConnectionStoreFactory(applicationContext),
    advancedBluetoothAudioOutputMonitorFactory: BluetoothAudioOutputMonitorFactory = ConnectionCacheFactory(
        applicationContext
    )
) : BluetoothAudioOutputMonitor(applicationContext) {

    // Switches between the generic and the advanced monitor and moves the registered observers over
    private fun updateAdvancedBluetoothDiscoveryAvailability() {
        BluetoothPermissionState.bluetoothState
            .onEach {
                // The monitor in use before the switch is stopped when the other one takes over.
                if (this::currentBluetoothAudioOutputMonitor.isInitialized) {
                    val previous = currentBluetoothAudioOutputMonitor
                    // Here `it` is the new state value, and the previous monitor is stopped only
                    // when being a GenericBluetoothAudioOutputMonitor does not fit that value.
                    if ((it && previous is GenericBluetoothAudioOutputMonitor) || (!it && previous !is GenericBluetoothAudioOutputMonitor)) {
                        previous.stop()
                    }
                }
                // Both monitors are lazy, so each factory runs on the first selection of its
                // monitor, and that instance is reused on later switches.
                currentBluetoothAudioOutputMonitor = if (it) advancedMonitor else genericMonitor

                // Inside the contains callback, `it` is whether the listener is already
                // registered, so an observer is added only when missing, even across repeated
                // switches.
                observers.forEachObserver { listener ->
                    currentBluetoothAudioOutputMonitor.observers.contains(listener) {
                        if (!it) currentBluetoothAudioOutputMonitor.addObserver(listener)
                    }
                }

                // A start() made before this emission only recorded RUNNING, so the newly selected
                // monitor is started here.
                if (state == MonitorState.RUNNING) {
                    currentBluetoothAudioOutputMonitor.start()
                }
            }
            .launchIn(scope)
    }

    /**
     * This stays unset until the first flow value is handled, which is why every method checks
     * isInitialized.
     */
    private lateinit var currentBluetoothAudioOutputMonitor: BluetoothAudioOutputMonitor

    private val genericMonitor: BluetoothAudioOutputMonitor by lazy {
        genericBluetoothAudioOutputMonitorFactory.create()
    }

    private val advancedMonitor: BluetoothAudioOutputMonitor by lazy {
        advancedBluetoothAudioOutputMonitorFactory.create()
    }

    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main)
    }

    /**
     * Must stay below the lazy delegates, because initializers run in declaration order and
     * launchIn reads scope at once.
     */
    init {
        updateAdvancedBluetoothDiscoveryAvailability()
    }

    override fun addObserver(observer: DeviceMonitorListener<AudioDevice.BluetoothDevice>) {
        super.addObserver(observer)
        // Before the first selection, the observer is only stored here, and the collector copies
        // it over later.
        if (this::currentBluetoothAudioOutputMonitor.isInitialized) {
            currentBluetoothAudioOutputMonitor.addObserver(observer)
        }
    }

    override fun start() {
        if (state == MonitorState.RUNNING) {
            return
        } else {
            state = MonitorState.RUNNING
        }
        // Before the first emission the collector launched in init starts the selected monitor.
        if (this::currentBluetoothAudioOutputMonitor.isInitialized) {
            currentBluetoothAudioOutputMonitor.start()
        }
    }

    override fun stop() {
        // Unlike start, stop has no state check and is always passed on.
        state = MonitorState.STOPPED
        if (this::currentBluetoothAudioOutputMonitor.isInitialized) {
            currentBluetoothAudioOutputMonitor.stop()
        }
    }

    /**
     * These callbacks do nothing in this wrapper.
     */
    override fun onScoAudioConnected() = Unit
    override fun onScoAudioDisconnected() = Unit
    override fun onBluetoothEnabled() = Unit
    override fun onBluetoothDisabled() = Unit
    override fun onScoAudioConnecting() = Unit
    override fun onHeadsetProxyConnected(bluetoothHeadSet: BluetoothHeadset) = Unit
    override fun onHeadsetProxyDisconnected(bluetoothHeadSet: BluetoothHeadset) = Unit
    override fun onDeviceConnected(bluetoothDevice: BluetoothDevice) = Unit
    override fun onDeviceDisconnected(bluetoothDevice: BluetoothDevice) = Unit
    override fun onDeviceConnecting(bluetoothDevice: BluetoothDevice) = Unit
}
