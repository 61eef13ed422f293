/*
 * Routes call audio to a chosen Bluetooth headset in stages: get a headset profile proxy, find the
 * device among connected or bonded devices, connect it if needed, make it the headset's active
 * device where the platform offers that, then start SCO audio. Each stage is reported to observers
 * as a device state, such as CONNECTING, ACTIVATING, CONNECTING_AUDIO, PLAYING_AUDIO or FAILED,
 * and a route ends in onRouteCompleted or onRouteFailed. The stages are asynchronous: the
 * connection callbacks and the SCO callbacks resume the route, and the deviceConnecting and
 * deviceActivating flags tell those callbacks whether the router is waiting on them. The
 * activeDevice and state fields are shared by every path, and dispose ends all routing.
 */
package audio.router2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import app.audio.bluetoothManager
import app.audio.connectDevice
import app.audio.getActiveDevice
import app.audio.getAliasOrName
import app.audio.getConnectableDevices
import app.audio.getConnectionStatus
import app.audio.hasGetActiveDeviceMethod
import app.audio.setActiveDevice
import app.audio.toAudioOutputDevice
import app.support.ExecutorProvider
import audio.device.AppGraph
import audio.router.RouteFailedException
import audio.router2.AudioOutputRouter.RouterState
import audio.router.RouteRejectedException
import audio.router.RouterObserver
import audio.router.RouterObserverCollection
import bluetooth.listeners.DeviceConnectionListener
import bluetooth.listeners.HeadsetListener
import bluetooth.proxy.HeadsetProxyManager
import bluetooth.proxy.HeadsetProxyRequest
import call.audio.AudioDevice
import observer.ObserverCollection as ObserverProxyHandler
import java.lang.reflect.Proxy

/**
 * Acts as its own device-connection and SCO listener, so routing progress arrives through the
 * override callbacks below rather than through return values.
 */
@SuppressLint("MissingPermission")
internal class BluetoothAudioOutputRouter(applicationContext: Context) : AudioOutputRouter, DeviceConnectionListener,
    BluetoothScoManager.ScoListener {

    private val context: Context = applicationContext
    /**
     * Null until a proxy request delivers a headset; disconnectActiveDevice sets it back to null,
     * so the next route requests a new proxy first.
     */
    var headset: BluetoothHeadset? = null
    /**
     * Target of the current or last route. route ignores requests for this address, and
     * startScoAudio refuses to continue while it is null.
     */
    private var activeDevice: BluetoothDevice? = null
    /**
     * True while a setActiveDevice request is pending. onDeviceConnecting consumes it, and
     * onScoStopped keeps the route alive while it is set.
     */
    private var deviceActivating = false
    /**
     * Set only by connectBluetoothDevice; onDeviceConnected ignores connection events unless it is
     * set, so only connections requested here resume a route.
     */
    private var deviceConnecting = false

    override var state: RouterState = RouterState.IDLE
        private set

    // observer calls are dispatched through a dynamic proxy
    @Suppress("UNCHECKED_CAST")
    override val observers: RouterObserverCollection<AudioDevice.BluetoothDevice> = Proxy.newProxyInstance(
        RouterObserverCollection::class.java.classLoader,
        arrayOf(RouterObserverCollection::class.java),
        ObserverProxyHandler<RouterObserverCollection<AudioDevice.BluetoothDevice>>(ExecutorProvider.defaultDispatcher)
    ) as RouterObserverCollection<AudioDevice.BluetoothDevice>

    /**
     * Passes this router as listener, so SCO results come back through onScoStarted, onScoStopped
     * and onScoFailed.
     */
    private val scoController: BluetoothScoManager = BluetoothScoManager(applicationContext, this)
    private val headsetProxy: HeadsetProxyManager = HeadsetProxyManager(this)

    init {
        // Bound with the application context; dispose unbinds with the same context.
        headsetProxy.bind(applicationContext)
    }

    override fun stopRouting() {
        // Reports the connected devices' current states only if a target existed, then drops the
        // target before SCO is stopped.
        clearActiveDevice(true)

        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")
        // Only the first connected device that has audio is reported as DEACTIVATING, and this
        // happens before stopSco so observers see the release first.
        headset?.connectedDevices
                ?.find { headset!!.isAudioConnected(it) }
                ?.let {
                    // deactivating audio connection
                    observers.onItemReleased(it.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.DEACTIVATING))
                }
        scoController.stopSco()
        state = RouterState.IDLE
    }

    override fun dispose() {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.dispose | disposing router...")
        // Observers are cleared first so the teardown below notifies no one; DISPOSED then makes
        // route and onScoStopped return at once.
        observers.clear()
        headsetProxy.unbind(context)
        scoController.release()
        state = RouterState.DISPOSED
    }

    override fun addObserver(observer: RouterObserver<AudioDevice.BluetoothDevice>) {
        observers.add(observer)
    }

    override fun route(item: AudioDevice.BluetoothDevice) {
        if (state == RouterState.DISPOSED) {
            AppGraph.instance.logger?.warn(2, message = "routing unavailable due to router disposed...")
            return
        }

        // A repeat request for the current target, matched by address against item.identifier, is
        // dropped silently, even while that route is still running.
        if (activeDevice?.address == item.identifier)
            return

        // Only a route that already has a target blocks a new one. If state is ROUTING but
        // activeDevice is null, for example while waiting for a proxy, the new request proceeds.
        if (state == RouterState.ROUTING && activeDevice != null) {
            val message = "BluetoothAudioOutputRouter.route | unable to route item ${item.alias} because another routing is in progress for item ${activeDevice?.name}..."
            AppGraph.instance.logger?.warn(2, message = message)
            observers.onRouteFailed(item, RouteFailedException(message))
            return
        }
        state = RouterState.ROUTING
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.route | routing item ${item.alias}...")

        // Clearing first reports the previous target's connected devices and leaves activeDevice
        // null until routeToDevice picks the new device.
        clearActiveDevice(true)
        routeToDevice(item)
    }

    override fun onScoStarted() {

        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")

        // A start callback while the controller reports SCO inactive triggers a restart; the route
        // waits for the next callback.
        if (!scoController.isScoActive()) {
            scoController.stopSco()
            scoController.startSco()
            return
        }

        // Audio came up with no route target, so SCO is torn down instead of being kept.
        if (activeDevice == null) {
            stopRouting()
            return
        }

        // check concurrent active device
        val activeConnectedDevice = headset!!.connectedDevices!!.find { headset!!.isAudioConnected(it) }
        // The device that holds the audio connection must be the target; if SCO came up on a
        // different headset, the route is rejected and SCO stopped.
        if (activeConnectedDevice != activeDevice) {

            if (activeDevice != null) {
                observers.onRouteFailed(activeDevice!!.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.CONNECTED), RouteRejectedException("Unable to start sco audio through: ${activeDevice!!.name}"))
            }

            stopRouting()
            return
        }

        // complete active routing
        activeConnectedDevice
            ?.let { it.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO) }
            ?.also {
                // The PLAYING_AUDIO state is published before completion so observers see the
                // final state when onRouteCompleted arrives.
                observers.onItemReleased(it)
                observers.onRouteCompleted(it)
            }

        // activeDevice stays set after completion, so a later route to the same address is a
        // no-op.
        state = RouterState.IDLE
    }


    override fun onScoStopped() {

        AppGraph.instance
            .logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")

        // Callbacks can still arrive after dispose; they must not notify or change state.
        if (state == RouterState.DISPOSED) {
            return
        }

        // sync connectable devices
        (headset?.let { it.getConnectableDevices() } ?: emptyList()).let { connectableDevices ->
            headset?.connectedDevices
                ?.minus(connectableDevices)
                ?.filter { item -> item != activeDevice }
                ?.forEach {item ->
                    observers.onItemReleased(buildDeviceState(item))
                }
        }

        // Handle device activating
        if (scoController.isScoActive() || deviceActivating)
            // SCO still up, or an activation pending, means this stop is part of switching
            // devices, so the route is kept.
            return

        if (activeDevice == null) {
            state = RouterState.IDLE
            return
        }

        // Only an explicit false counts as lost audio; with no headset proxy the comparison is
        // null and nothing changes.
        if (headset?.isAudioConnected(activeDevice) == false) {
            observers.onRouteFailed(activeDevice!!.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.CONNECTED), RouteRejectedException("Sco audio disconnected from: ${activeDevice!!.name}"))
            clearActiveDevice(true)
            state = RouterState.IDLE
        }
    }

    override fun onScoFailed() {}
    /**
     * Handled as the device becoming the headset's active device. It is ignored while SCO is
     * active unless an activation is pending; otherwise the flag is cleared whichever device
     * reported, and SCO starts only if it is the target.
     */
    override fun onDeviceConnecting(bluetoothDevice: BluetoothDevice) {
        if (scoController.isScoActive() && !deviceActivating)
            return
        deviceActivating = false
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onBluetoothDeviceBecameActive | onBluetoothDeviceBecameActive $bluetoothDevice...")
        if (activeDevice != null && bluetoothDevice == activeDevice) {
            activeDevice = bluetoothDevice
            startScoAudio(bluetoothDevice)
        }
    }

    override fun onDeviceConnected(bluetoothDevice: BluetoothDevice) {

        // Connections not started by connectBluetoothDevice are ignored.
        if (!deviceConnecting)
            return

        deviceConnecting = false

        // The device that connected becomes the target and routing resumes with SCO; it is not
        // checked against the previous target.
        activeDevice = bluetoothDevice
        startScoAudio(bluetoothDevice)
    }

    override fun onDeviceDisconnected(bluetoothDevice: BluetoothDevice) {}

    /**
     * Checks in order: audio connected with SCO active gives DEACTIVATING, otherwise connected
     * gives CONNECTED, otherwise AVAILABLE. Requires a non-null headset.
     */
    private fun buildDeviceState(it: BluetoothDevice): AudioDevice.BluetoothDevice {
        val state: AudioDevice.BluetoothDevice.BluetoothState
        when {
            headset!!.isAudioConnected(it) && scoController.isScoActive()
            -> state = AudioDevice.BluetoothDevice.BluetoothState.DEACTIVATING
            headset!!.connectedDevices.contains(it) -> state = AudioDevice.BluetoothDevice.BluetoothState.CONNECTED
            else -> state = AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE
        }

        return it.toAudioOutputDevice(state)
    }

    /**
     * Notifies only when downgradeState is true and a target existed, releasing each connected
     * device not in the connectable list with its current state; activeDevice is nulled in every
     * case.
     */
    private fun clearActiveDevice(downgradeState: Boolean? = false) {
        val connectableDevices = (headset?.let { it.getConnectableDevices() } ?: emptyList())
        // downgrade state
        if (downgradeState!! && activeDevice != null) {
            headset?.connectedDevices
                ?.minus(connectableDevices)
                ?.forEach { item -> observers.onItemReleased(buildDeviceState(item)) }
        }
        // sync active device
        activeDevice = null
    }

    private fun routeToDevice(item: AudioDevice.BluetoothDevice) {

        // Without a proxy the route pauses here and is re-entered from onHeadsetConnected with the
        // same item.
        if (headset == null) {
            AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.selectBluetoothDevice | retrieving headset proxy...")
            retrieveHeadsetProxy(item)
            return
        }

        // Lookup order: connected devices by address, then bonded devices by address or by
        // alias/name. If neither matches, the route fails and nothing else changes.
        val bluetoothDevice = headset!!.connectedDevices
            .firstOrNull { it.address == item.identifier }
            ?: bluetoothManager.adapter
                ?.bondedDevices
                ?.firstOrNull { it.address == item.identifier || it.getAliasOrName() == item.alias }
            ?: run {
                val message = "Unable to route audio to device $item : device not found!"
                observers.onRouteFailed(item, RouteRejectedException(message))
                return
            }

        // Must be set before startScoAudio, which aborts when activeDevice is null.
        activeDevice = bluetoothDevice

        val foundItem = bluetoothDevice.toAudioOutputDevice(headset!!.getConnectionStatus(bluetoothDevice)
        )

        // update item state
        foundItem.state =
            if (!headset!!.isAudioConnected(bluetoothDevice) && foundItem.state !== AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO)
                when {
                    foundItem.state === AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE -> AudioDevice.BluetoothDevice.BluetoothState.CONNECTING
                    foundItem.state === AudioDevice.BluetoothDevice.BluetoothState.CONNECTED -> AudioDevice.BluetoothDevice.BluetoothState.ACTIVATING
                    foundItem.state === AudioDevice.BluetoothDevice.BluetoothState.ACTIVE -> AudioDevice.BluetoothDevice.BluetoothState.CONNECTING_AUDIO
                    else -> foundItem.state
                }
            else AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO // device already has audio

        observers.onRouteStarted(foundItem)
        AppGraph.instance.logger?.debug(2, message = "Bluetooth device is connected, setting active: ${bluetoothDevice.getAliasOrName()}")
        startScoAudio(bluetoothDevice)
    }

    private fun startScoAudio(bluetoothDevice: BluetoothDevice) {
        // if routing is stopped, the headset proxy is gone or bluetooth is disabled
        if (activeDevice == null || headset == null || !bluetoothManager.adapter.isEnabled) {
            // This also drops the proxy and fails the route for the current target.
            disconnectActiveDevice(AudioDevice.BluetoothDevice.BluetoothState.DISCONNECTED)
            return
        }

        // This match is by address.
        val matchingDevice = headset!!.connectedDevices.find { device ->
            device.address == bluetoothDevice.address
        }

        // Not connected yet: the route continues in onDeviceConnected.
        if (matchingDevice == null) {
            AppGraph.instance.logger?.debug(2, message = "Will connect: ${bluetoothDevice.getAliasOrName()}")
            connectBluetoothDevice(headset!!, bluetoothDevice)
            return
        }

        // Activation is attempted only when the platform exposes getActiveDevice and the headset's
        // active device differs; the route then continues in onDeviceConnecting. Otherwise it goes
        // straight to SCO.
        if (activeDevice == bluetoothDevice && headset!!.hasGetActiveDeviceMethod() && headset!!.getActiveDevice() != bluetoothDevice) {

            AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | setting device active ${bluetoothDevice.name}...")

            // activating bluetooth device
            observers.onItemReleased(bluetoothDevice.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.ACTIVATING))
            activateDevice(headset!!, bluetoothDevice)

            return
        }

        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${bluetoothDevice.name}...")

        observers.onItemReleased(bluetoothDevice.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.CONNECTING_AUDIO))
        // Completion or failure arrives later through onScoStarted or onScoStopped.
        scoController.startSco()
    }

    private fun connectBluetoothDevice(headset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.connectBluetoothDevice | connecting device ${bluetoothDevice.name}...")

        // Set before the connect call so a connection callback that arrives during or after the
        // call is accepted.
        deviceConnecting = true

        observers.onItemReleased(bluetoothDevice.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.CONNECTING))

        // On success, the rest of the routing continues in onDeviceConnected once the flag is
        // seen.
        if (headset.connectDevice(bluetoothDevice)) {
            return
        }

        // On an immediate connect failure the device is reported FAILED, the route fails, and
        // routing falls back to the current output device.
        val item = bluetoothDevice.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.FAILED)

        observers.onItemReleased(item)
        observers.onRouteFailed(item, RouteRejectedException("Unable to connect bluetooth headset: ${bluetoothDevice.getAliasOrName()}"))
        selectConnectedDevice()
    }

    private fun activateDevice(headset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.activateDevice | activating device $bluetoothDevice...")

        // Set true before the call so a callback fired during setActiveDevice is treated as an
        // activation, then overwritten with the call's result.
        deviceActivating = true
        deviceActivating = headset.setActiveDevice(bluetoothDevice)

        if (deviceActivating)
            return

        // On refusal the device keeps whatever state buildDeviceState derives, and routing falls
        // back like a failed connect.
        val item = buildDeviceState(bluetoothDevice)
        observers.onItemReleased(item)
        observers.onRouteFailed(item, RouteRejectedException("Unable to connect bluetooth headset: ${bluetoothDevice.getAliasOrName()}"))
        selectConnectedDevice()
    }

    /**
     * Fallback after a failed connect or activation: re-targets the recorded output device if it
     * is a Bluetooth device that is still connected, matched by address.
     */
    private fun selectConnectedDevice() {
        if (AppGraph.instance.outputDevice !is AudioDevice.BluetoothDevice) {
            state = RouterState.IDLE
            return
        }

        val connectedDevice = headset?.connectedDevices?.find {
            it.address == (AppGraph.instance.outputDevice as AudioDevice.BluetoothDevice).address
        } ?: run {
            // Clears without notifications, since the failure was already reported.
            clearActiveDevice(false)
            state = RouterState.IDLE
            return
        }

        activeDevice = connectedDevice

        // SCO already up means the fallback device already has audio, so the route completes at
        // once; otherwise onScoStarted finishes it.
        if (scoController.isScoActive()) {
            val device = activeDevice!!.toAudioOutputDevice(AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO)
            observers.onItemReleased(device)
            observers.onRouteCompleted(device)
            return
        }

        scoController.startSco()
    }

    private fun disconnectActiveDevice(status: AudioDevice.BluetoothDevice.BluetoothState) {
        // The proxy is dropped even when there is no target, so the next route requests a new one.
        headset = null
        val item = (activeDevice ?: return).toAudioOutputDevice(status)?: return

        observers.onItemReleased(item)

        activeDevice?.also {
            observers.onRouteFailed(item, RouteRejectedException("Bluetooth interface has been disabled."))
        }

        state = RouterState.IDLE
        // Cleared with false so no further release events follow the failure just reported.
        clearActiveDevice(false)
    }

    private fun retrieveHeadsetProxy(item: AudioDevice.BluetoothDevice) {
        // The request is made with the application context so it does not hold a shorter-lived
        // context.
        val applicationContext = context.applicationContext
        HeadsetProxyRequest(applicationContext, object : HeadsetListener {
            override fun onServiceConnected() = Unit

            override fun onHeadsetUnavailable() {
                AppGraph.instance.logger?.warn(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy unavailable...")
                // Losing or never getting the proxy ends the route and stops SCO.
                disconnectActiveDevice(AudioDevice.BluetoothDevice.BluetoothState.DISCONNECTED)
                scoController.stopSco()
            }

            override fun onHeadsetDisconnected(bluetoothHeadSet: BluetoothHeadset) {
                AppGraph.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy disconnected...")
                disconnectActiveDevice(AudioDevice.BluetoothDevice.BluetoothState.DISCONNECTED)
                scoController.stopSco()
            }

            override fun onHeadsetConnected(bluetoothHeadSet: BluetoothHeadset) {
                AppGraph.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy available...")
                headset = bluetoothHeadSet
                // Retries the same item now that a proxy exists; routeToDevice no longer takes the
                // proxy branch.
                routeToDevice(item)
            }
        }).request()
    }
}
