/*
 * Routes call audio to one Bluetooth device over SCO and reports each step to observers as a copy
 * of the device with a new state: CONNECTING_AUDIO, PLAYING_AUDIO, DEACTIVATING, AVAILABLE or
 * FAILED. route stores the item in pendingItem and asks BluetoothScoManager to start SCO. The
 * manager calls back onScoStarted, onScoStopped or onScoFailed, and
 * ConnectionListener.onConnecting also ends up in onScoStopped. onScoStopped then does one of
 * three things: it finishes a requested stop, reroutes up to three times while the headset profile
 * stays connected, or reports failure.
 */
package audio.router2

import android.content.Context
import app.audio.bluetoothManager
import app.audio.isHeadsetProfileConnected
import app.audio.pulseSpeakerphone
import app.support.ExecutorProvider
import audio.device.AppGraph
import audio.router.RouteRejectedException
import audio.router.RouterObserver
import audio.router.RouterObserverCollection
import bluetooth.listeners.ConnectionListener
import bluetooth.proxy.BluetoothProxy
import call.audio.AudioDevice
import device.AudioManagerHolder
import observer.ObserverCollection
import java.lang.reflect.Proxy

internal class BluetoothAudioOutputRouter2(applicationContext: Context) : AudioOutputRouter,
    BluetoothScoManager.ScoListener,
    ConnectionListener {

    override var state: AudioOutputRouter.RouterState = AudioOutputRouter.RouterState.IDLE
        private set

    // observers are dispatched through a dynamic proxy backed by an ObserverCollection
    override val observers: RouterObserverCollection<AudioDevice.BluetoothDevice> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf<Class<*>>(RouterObserverCollection::class.java),
            ObserverCollection<AudioDevice.BluetoothDevice>(ExecutorProvider.defaultDispatcher)
        ) as RouterObserverCollection<AudioDevice.BluetoothDevice>

    private val context = applicationContext

    private val scoController = BluetoothScoManager(applicationContext, this)
    private var bluetoothProxy = BluetoothProxy(this).apply {
        register(applicationContext)
    }

    /**
     * Counts reroutes done since the last successful SCO start. When it reaches 3, the next
     * unrequested drop is reported as a failure.
     */
    private var retryCount = 0
    /**
     * Holds the item being routed or playing. It stays set after SCO starts, so route refuses new
     * items until stopRouting or onScoStopped clears it.
     */
    private var pendingItem: AudioDevice.BluetoothDevice? = null

    /**
     * scoConnected tells stopRouting whether to finish at once or wait for onScoStopped.
     * stopRequested tells onScoStopped that a drop was asked for rather than a failure.
     */
    private var scoConnected = false
    private var stopRequested = false

    override fun onConnecting() {
        onScoStopped()
    }

    override fun addObserver(observer: RouterObserver<AudioDevice.BluetoothDevice>) {
        observers.add(observer)
    }

    /**
     * The manager calls this on each one-second check that finds SCO still off, so each such check
     * counts as one retry in onScoStopped.
     */
    override fun onScoFailed() {
        onScoStopped()
    }

    override fun route(item: AudioDevice.BluetoothDevice) {
        if (state == AudioOutputRouter.RouterState.DISPOSED) {
            AppGraph.instance.logger?.warn(2, message = "routing unavailable due to router disposed...")
            return
        }

        // A route is accepted only when no routing is in progress and nothing is pending. A retry
        // from onScoStopped passes because that method clears pendingItem and sets IDLE just
        // before calling route.
        if (state != AudioOutputRouter.RouterState.ROUTING && pendingItem == null) {
            state = AudioOutputRouter.RouterState.ROUTING
            AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.route | routing item ${item.alias}...")
            // startScoAudio calls startSco, which cancels the stop check posted here, so only the
            // immediate stopBluetoothSco call takes effect before SCO is requested again.
            scoController.stopSco()
            pendingItem = item.copy(status = AudioDevice.BluetoothDevice.BluetoothState.CONNECTED)
            startScoAudio()
        } else {
            val message = "BluetoothAudioOutputRouter.route | unable to route item ${item.alias} " +
                    "because another routing is in progress for item ${pendingItem?.alias}..."
            AppGraph.instance.logger?.warn(2, message = message)
        }
    }

    override fun onScoStarted() {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")
        scoConnected = true
        // Success resets the retry count. The item is reported released with PLAYING_AUDIO and
        // then completed; nothing is reported if SCO came up with no item pending.
        retryCount = 0
        pendingItem?.let { item ->
            val output = item.copy(status = AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO)
            observers.onItemReleased(output)
            observers.onRouteCompleted(output)
            state = AudioOutputRouter.RouterState.IDLE
        }
    }

    override fun dispose() {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.dispose | disposing generic bluetooth audio output router...")
        // scoConnected is forced false first so stopRouting takes its immediate branch, clearing
        // pendingItem and setting IDLE, before the state becomes DISPOSED.
        scoConnected = false
        observers.clear()
        stopRouting()
        // release also cancels the stop check that stopRouting just posted.
        scoController.release()
        bluetoothProxy.unregister(context)
        state = AudioOutputRouter.RouterState.DISPOSED
    }

    override fun stopRouting() {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")
        // Setting stopRequested keeps onScoStopped from retrying or reporting failure for this
        // item.
        stopRequested = true

        pendingItem
            ?.copy(status = AudioDevice.BluetoothDevice.BluetoothState.DEACTIVATING)
            ?.let(observers::onItemReleased)

        scoController.stopSco()

        // When SCO is not connected, the release is completed here. Otherwise onScoStopped reports
        // AVAILABLE and clears the item once SCO goes down.
        if (!scoConnected) {
            state = AudioOutputRouter.RouterState.IDLE
            pendingItem?.let { item ->
                observers.onItemReleased(item.copy(status = AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE))
            }
            pendingItem = null
        }
    }

    override fun onDisconnected() {}

    private fun startScoAudio() {
        stopRequested = false

        // A disabled adapter fails the route at once: reportConnectFailure reports FAILED, clears
        // pendingItem and returns to IDLE without starting SCO.
        if (!bluetoothManager.adapter.isEnabled) {
            reportConnectFailure("Bluetooth interface has been disabled.")
        } else {
            AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${pendingItem?.alias}...")
            pendingItem?.let { item ->
                observers.onItemReleased(item.copy(status = AudioDevice.BluetoothDevice.BluetoothState.CONNECTING_AUDIO))
            }
            scoController.startSco()
        }
    }

    override fun onScoStopped() {
        AppGraph.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")

        // With no pending item there is nothing to release or retry, and scoConnected is left
        // unchanged.
        if (pendingItem == null) {
            return
        }

        scoConnected = false

        // After dispose, only scoConnected is updated; no events or retries follow.
        if (state == AudioOutputRouter.RouterState.DISPOSED) {
            return
        }

        val lastItem = pendingItem
        lastItem?.let { item ->
            if (!stopRequested && retryCount == 3) {
                reportConnectFailure("Unable to connect bluetooth headset")
            } else if (stopRequested) {
                observers.onItemReleased(item.copy(status = AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE))
            }
        }

        // pendingItem and state are cleared before the retry so that route accepts lastItem again.
        pendingItem = null
        state = AudioOutputRouter.RouterState.IDLE

        // route the last item again while the headset profile is still connected
        if (isHeadsetProfileConnected() && !stopRequested && retryCount != 3) {
            lastItem?.let { item ->
                retryCount += 1
                AudioManagerHolder.audioManager.pulseSpeakerphone()
                route(item)
            }
        } else {
            retryCount = 0
        }
    }

    /**
     * Builds a new device from the receiver's identifier and alias, with the given state, so each
     * event carries its own instance.
     */
    private fun AudioDevice.BluetoothDevice.copy(
        status: AudioDevice.BluetoothDevice.BluetoothState
    ) = AudioDevice
        .BluetoothDevice(identifier)
        .apply {
            this.state = status
            this.alias = this@copy.alias
        }

    /**
     * Does nothing when no item is pending. Otherwise it sends FAILED twice, once as a release and
     * once with a RouteRejectedException carrying the reason, then stops SCO.
     */
    private fun reportConnectFailure(reason: String) {
        AppGraph.instance.logger?.warn(2, message = "BluetoothAudioOutputRouter.connectingDeviceFailure | $reason")

        pendingItem?.let { deviceToFail ->
            observers.onItemReleased(deviceToFail.copy(status = AudioDevice.BluetoothDevice.BluetoothState.FAILED))
            observers.onRouteFailed(
                deviceToFail.copy(status = AudioDevice.BluetoothDevice.BluetoothState.FAILED),
                RouteRejectedException(reason)
            )

            scoController.stopSco()
            pendingItem = null
            state = AudioOutputRouter.RouterState.IDLE
        }
    }

    companion object
}
