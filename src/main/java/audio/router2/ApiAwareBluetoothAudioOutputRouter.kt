/*
 * Uses the current value of BluetoothPermissionState.bluetoothState to pick one of two Bluetooth
 * output routers, and forwards every call to that router. Each flow value that passes the filter
 * first disposes the active router if it is of the other kind. It then selects or rebuilds the
 * matching router and re-adds every observer held here, so observers registered on the wrapper
 * survive a router swap. The first init block must run before anything reads state, because state
 * and all forwarding go through the lateinit router.
 */
package audio.router2

import android.content.Context
import app.support.ExecutorProvider
import audio.device.BluetoothPermissionState
import audio.router.RouterObserver
import audio.router.RouterObserverCollection
import call.audio.AudioDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import observer.ObserverCollection
import java.lang.reflect.Proxy

class ApiAwareBluetoothAudioOutputRouter(
    applicationContext: Context,
    private val mainScope: CoroutineScope
) : AudioOutputRouter {

    private val context = applicationContext

    /**
     * Built only once refreshRouter picks them, and built again when the one held was disposed.
     * Building BluetoothAudioOutputRouter2 registers its profile proxies.
     */
    private var apiRouter: BluetoothAudioOutputRouter? = null

    /**
     * Used while bluetoothState is false. It is reused until it is disposed, and the next refresh
     * after that builds a new instance.
     */
    private var legacyRouter: BluetoothAudioOutputRouter2? = null

    private lateinit var router: AudioOutputRouter

    /**
     * The state of the router in use.
     */
    override val state: AudioOutputRouter.RouterState
        get() = router.state

    /**
     * Chooses the first router at construction, so state and forwarded calls work before the flow
     * delivers any value.
     */
    init {
        refreshRouter()
    }

    // observers are dispatched through a dynamic proxy backed by an ObserverCollection
    override val observers: RouterObserverCollection<AudioDevice.BluetoothDevice> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf<Class<*>>(RouterObserverCollection::class.java),
            ObserverCollection<AudioDevice.BluetoothDevice>(ExecutorProvider.defaultDispatcher)
        ) as RouterObserverCollection<AudioDevice.BluetoothDevice>

    private var stateJob: Job? = null

    init {
        // The filter reads the wrapper's state, which is the active router's state, so values
        // arriving after that router is disposed are dropped.
        stateJob = BluetoothPermissionState.bluetoothState
            .filter { state != AudioOutputRouter.RouterState.DISPOSED }
            .onEach { apiAvailable ->
                if (apiAvailable && this::router.isInitialized && router is BluetoothAudioOutputRouter2) {
                    // Leaving the legacy router disposes it, which releases its SCO manager and
                    // unregisters its proxy. A later switch back builds a fresh instance, because
                    // refreshRouter skips disposed ones.
                    router.dispose()
                }
                if (!apiAvailable && this::router.isInitialized && router is BluetoothAudioOutputRouter) {
                    router.dispose()
                }
                // When the value has not changed, the current instance is kept, since it is still
                // undisposed.
                refreshRouter()

                // The contains check reports through a callback. Observers already on the router
                // are skipped, so a reused router gets no duplicates.
                observers.forEachObserver { observer ->
                    router.observers.contains(observer) { contains ->
                        if (!contains) {
                            router.addObserver(observer)
                        }
                    }
                }
            }
            .launchIn(mainScope)
    }

    override fun addObserver(observer: RouterObserver<AudioDevice.BluetoothDevice>) {
        observers.add(observer)
        // The observer is stored here in every case, so it is re-added to any router chosen later.
        if (!this::router.isInitialized) {
            return
        }
        router.addObserver(observer)
    }

    override fun route(item: AudioDevice.BluetoothDevice) {
        router.route(item)
    }

    override fun stopRouting() {
        router.stopRouting()
    }

    override fun onScoStopped() {
        router.onScoStopped()
    }

    override fun onScoStarted() {
        router.onScoStarted()
    }

    override fun dispose() {
        // The job is cancelled first so no later flow value can swap in a router. Only the active
        // router is disposed here.
        stateJob?.cancel()
        router.dispose()
    }

    /**
     * Reuses the cached router of the matching kind unless it is DISPOSED; otherwise it builds and
     * caches a new one. Example: if the value is true and apiRouter is null, a new
     * BluetoothAudioOutputRouter is built and stored.
     */
    private fun refreshRouter() {
        router = if (BluetoothPermissionState.bluetoothState.value) {
            apiRouter?.takeIf { it.state != AudioOutputRouter.RouterState.DISPOSED }
                ?: BluetoothAudioOutputRouter(context).also { apiRouter = it }
        } else {
            legacyRouter?.takeIf { it.state != AudioOutputRouter.RouterState.DISPOSED }
                ?: BluetoothAudioOutputRouter2(context).also { legacyRouter = it }
        }
    }
}
