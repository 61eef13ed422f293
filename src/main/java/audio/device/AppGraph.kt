package audio.device

import android.content.Context
import android.media.AudioManager
import app.audio.abandonAudioFocusCompat
import app.audio.monitor.DeviceMonitor
import app.audio.monitor.DeviceMonitorListener
import app.audio.requestAudioFocusCompat
import app.audio2.LoudspeakerAudioOutputMonitor
import app.bluetooth.ApiAwareBluetoothAudioOutputMonitor
import app.headset.WiredHeadsetAudioOutputMonitor
import app.listener.AirPodsBatteryScanner
import app.listener.AudioOutputDeviceObserver
import app.listener.AudioOutputDeviceRegistry
import app.listener.ExternalOutputFirstSortStrategy
import app.listener.ItemListener
import app.listener.RoutingAwareDeviceObserver
import audio.monitor.EarpieceAudioOutputMonitor
import audio.router.AudioOutputRouter
import audio.router.RegistryAwareAudioOutputRouter
import audio.router.RouterException
import audio.router.RouterObserver
import call.audio.AudioDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import logging.PriorityLogger
import logging.log

/**
 * The audio session of a call. [start] creates the output monitors the options ask for, the
 * device registry they fill and the routers that move the call audio, takes audio focus and the
 * communication mode; [dispose] takes it all down again. The session's logger and its current
 * output are read by the parts while it runs.
 */
internal class AppGraph private constructor() {

    /** Where the audio parts log; null logs nothing. */
    var logger: PriorityLogger? = null
        private set

    /** The output the call audio goes to; null before the first route completes. */
    var outputDevice: AudioDevice? = null
        private set

    var runState: RunState = RunState.UNINITIALIZED
        private set

    /** The options of the running session. */
    var options: AudioSessionOptions? = null
        private set

    /** The outputs found by the monitors, external ones first. */
    var registry: AudioOutputDeviceRegistry? = null
        private set

    /** Routes the call audio to an output of [registry]. */
    var router: RegistryAwareAudioOutputRouter? = null
        private set

    private var monitors: List<DeviceMonitor<*>> = emptyList()
    private var deviceObservers: List<AudioOutputDeviceObserver<*>> = emptyList()
    private var batteryScanner: AirPodsBatteryScanner? = null
    private var scope: CoroutineScope? = null
    private var audioManager: AudioManager? = null
    private var previousMode = AudioManager.MODE_NORMAL

    fun setLogger(logger: PriorityLogger?) {
        this.logger = logger
    }

    /**
     * Starts the session for [codec]; [availableOutputs] is told of every output change. A second
     * start while running does nothing.
     */
    fun start(context: Context, codec: AudioSessionOptions, availableOutputs: AudioDeviceObserver) {
        if (runState == RunState.RUNNING) {
            logger?.warn(2, message = "AppGraph.start | audio session already running...")
            return
        }
        logger?.log(2, message = "AppGraph.start | starting audio session...")
        val applicationContext = context.applicationContext
        val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = mainScope
        options = codec
        outputDevice = null
        BluetoothPermissionState.refresh(applicationContext)

        val outputOptions = codec.outputOptions
        val registry = AudioOutputDeviceRegistry().apply { setSortStrategy(ExternalOutputFirstSortStrategy()) }
        this.registry = registry

        val observers = mutableListOf<AudioOutputDeviceObserver<*>>()
        val monitors = mutableListOf<DeviceMonitor<*>>()
        fun <T : AudioDevice> add(monitor: DeviceMonitor<T>, observer: AudioOutputDeviceObserver<T>) {
            monitors += monitor
            observers += observer
            monitor.addObserver(MonitorBridge(availableOutputs))
        }
        if (outputOptions.isEarpiece) EarpieceAudioOutputMonitor(applicationContext).let { add(it, AudioOutputDeviceObserver(it, registry)) }
        if (outputOptions.isLoudspeaker) LoudspeakerAudioOutputMonitor(applicationContext).let { add(it, AudioOutputDeviceObserver(it, registry)) }
        if (outputOptions.isWiredHeadset) WiredHeadsetAudioOutputMonitor(applicationContext).let { add(it, AudioOutputDeviceObserver(it, registry)) }
        if (outputOptions.bluetoothHeadsetDiscoveryOptions != null) {
            ApiAwareBluetoothAudioOutputMonitor(applicationContext).let {
                add(it, RoutingAwareDeviceObserver(it, registry, codec.routingStrategy))
            }
            batteryScanner = AirPodsBatteryScanner(applicationContext, registry)
        }
        this.monitors = monitors
        this.deviceObservers = observers

        registry.addObserver(RegistryBridge(registry, availableOutputs))
        val router = RegistryAwareAudioOutputRouter(registry, AudioOutputRouter(applicationContext, mainScope), codec.routingStrategy)
        router.addObserver(RouteBridge(registry, router, availableOutputs))
        this.router = router

        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.audioManager = audioManager
        previousMode = audioManager.mode
        audioManager.requestAudioFocusCompat()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        runState = RunState.RUNNING
        observers.forEach { it.register() }
        monitors.forEach { it.start() }
        batteryScanner?.start()
    }

    /**
     * Stops the monitors and routers, gives the audio focus back and restores the audio mode.
     */
    fun dispose() {
        if (runState != RunState.RUNNING) return
        logger?.log(2, message = "AppGraph.dispose | disposing audio session...")
        batteryScanner?.stop()
        batteryScanner = null
        monitors.forEach { it.stop() }
        deviceObservers.forEach { it.unregister() }
        monitors = emptyList()
        deviceObservers = emptyList()
        router?.dispose()
        router = null
        registry?.clear()
        registry = null
        audioManager?.let {
            it.mode = previousMode
            it.abandonAudioFocusCompat()
        }
        audioManager = null
        scope?.cancel()
        scope = null
        options = null
        outputDevice = null
        runState = RunState.UNINITIALIZED
    }

    /** Passes the monitors' finds on to the session observer. */
    private inner class MonitorBridge<T : AudioDevice>(private val observer: AudioDeviceObserver) : DeviceMonitorListener<T> {
        override fun onDeviceAttached(device: T) =
            observer.onDeviceAttached(outputDevice, device, registry?.getItems().orEmpty())

        override fun onDeviceDetached(device: T) =
            observer.onDeviceDetached(outputDevice, device, registry?.getItems().orEmpty())
    }

    /** Passes the registry's changes on to the session observer. */
    private inner class RegistryBridge(
        private val registry: AudioOutputDeviceRegistry,
        private val observer: AudioDeviceObserver
    ) : ItemListener<AudioDevice> {
        override fun onAdded(item: AudioDevice) = observer.onDeviceAdded(outputDevice, item, registry.getItems())
        override fun onRemoved(item: AudioDevice) = Unit
        override fun onUpdated(item: AudioDevice) = observer.onDeviceUpdated(outputDevice, item, registry.getItems())
        override fun onCleared(item: AudioDevice) = Unit
        override fun onCurrentChanged(item: AudioDevice?) = Unit
    }

    /** Keeps [outputDevice] and tells the session observer where the audio goes. */
    private inner class RouteBridge(
        private val registry: AudioOutputDeviceRegistry,
        private val router: RegistryAwareAudioOutputRouter,
        private val observer: AudioDeviceObserver
    ) : RouterObserver<AudioDevice> {
        override fun onRouteStarted(item: AudioDevice) = Unit

        override fun onRouteCompleted(item: AudioDevice) {
            val previous = outputDevice
            outputDevice = item
            observer.onDeviceSelected(previous, item, registry.getItems(), router.getCurrentDevice() != item)
        }

        override fun onRouteFailed(item: AudioDevice, error: RouterException) =
            observer.onConnectionFailed(outputDevice, item, error, registry.getItems())

        override fun onItemReleased(item: AudioDevice) = Unit
    }

    companion object {
        /** The one audio session of the process. */
        val instance = AppGraph()
    }
}
