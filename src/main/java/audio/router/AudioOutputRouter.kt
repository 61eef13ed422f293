/*
 * Routes audio output to a requested device: Bluetooth devices go to a Bluetooth delegate router,
 * and every other device is handled here by setting the audio manager's speakerphone flag.
 * Observers live in a dynamic proxy whose invocation handler is built with the default dispatcher.
 * The delegate reports back through a forwarding observer, which rebroadcasts each event and
 * records the Bluetooth device as current once its route completes. A request for the device
 * already current is ignored. Any request other than NoneDevice fails while a system call is
 * active.
 */
package audio.router

import android.content.Context
import android.util.Log.VERBOSE
import app.support.ExecutorProvider
import audio.device.AppGraph
import audio.router2.ApiAwareBluetoothAudioOutputRouter
import call.audio.AudioDevice
import device.AudioManagerHolder
import device.SystemCallState
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import logging.log
import observer.ObserverCollection as ObserverInvocationHandler

@Suppress("UNCHECKED_CAST")
class AudioOutputRouter(
    applicationContext: Context,
    mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : DisposableOutputRouter<AudioDevice> {
    /**
     * The proxy implements RouterObserverCollection, so calling an observer method on it goes to
     * the invocation handler; the cast is unchecked, which the suppression on the class covers.
     */
    override val observers: RouterObserverCollection<AudioDevice> = Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            ObserverInvocationHandler<RouterObserver<AudioDevice>>(ExecutorProvider.defaultDispatcher)
    ) as RouterObserverCollection<AudioDevice>
    /**
     * This is set only when a route completes, and route compares against it to drop repeat
     * requests; it starts as null, so the first request always goes through.
     */
    private var currentDevice: AudioDevice? = null
    private val forwardingObserver: RouterObserver<AudioDevice.BluetoothDevice> = object :
            RouterObserver<AudioDevice.BluetoothDevice> {
        override fun onRouteCompleted(item: AudioDevice.BluetoothDevice) {
            // The Bluetooth device becomes current only once its audio link is up.
            currentDevice = item
            observers.onRouteCompleted(item)
        }

        override fun onRouteStarted(item: AudioDevice.BluetoothDevice) = observers.onRouteStarted(item)

        override fun onRouteFailed(item: AudioDevice.BluetoothDevice, error: RouterException) = observers.onRouteFailed(item, error)

        override fun onItemReleased(item: AudioDevice.BluetoothDevice) = observers.onItemReleased(item)
    }
    /**
     * The forwarding observer is added while the delegate is being built, so it is in place before
     * any Bluetooth route can start.
     */
    private val delegate: ApiAwareBluetoothAudioOutputRouter =
            ApiAwareBluetoothAudioOutputRouter(applicationContext, mainScope).apply {
                addObserver(forwardingObserver)
            }

    override fun route(item: AudioDevice) {
        // The check uses ==, so how AudioDevice implements equality decides whether a request is a
        // repeat; a repeat notifies no observer.
        if (currentDevice == item) return

        val isNoneDevice = item is AudioDevice.NoneDevice

        // Routing fails while a system call is in progress, unless no output (NoneDevice) is requested.
        if (!isNoneDevice && SystemCallState.isInSystemCall()) {
            // The failure is reported to observers instead of being thrown, and currentDevice
            // keeps its old value.
            observers.onRouteFailed(item, SystemCallRouteException())
            return
        }

        val logger = AppGraph.instance.logger
        logger?.log(VERBOSE, message = "AudioOutputRouter.route | Internal setting audio device: $item")

        if (item is AudioDevice.BluetoothDevice) {
            // The delegate notifies the observers through the forwarding observer, which also makes
            // the device current once the route completes.
            delegate.route(item)
        } else {
            // Stop any route set up by the delegate
            delegate.stopRouting()

            // For devices other than Bluetooth, started and completed are both sent synchronously
            // within this call.
            observers.onRouteStarted(item)

            // NoneDevice leaves the speakerphone flag unchanged; for any other device the flag is
            // on only for LoudspeakerDevice, so for example the earpiece turns it off.
            if (!isNoneDevice) {
                val audioManager = AudioManagerHolder.audioManager
                audioManager.isSpeakerphoneOn = item is AudioDevice.LoudspeakerDevice
            }

            // The device becomes current before observers learn that the route completed, so a
            // repeat request made from inside a callback is ignored.
            currentDevice = item
            observers.onRouteCompleted(item)
        }
    }

    override fun dispose() {
        val logger = AppGraph.instance.logger
        logger?.info(VERBOSE, message = "AudioOutputRouter.dispose | disposing router...")
        // Observers are cleared before the delegate is disposed, so any event the delegate
        // forwards while shutting down reaches an empty collection.
        observers.clear()
        delegate.dispose()
    }

    override fun addObserver(observer: RouterObserver<AudioDevice>) {
        observers.add(observer)
    }
}
