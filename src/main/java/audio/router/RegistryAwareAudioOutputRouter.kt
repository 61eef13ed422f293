/*
 * Keeps audio routing in step with a device registry. When a device is added or removed, or the
 * current device changes, the registry event goes to a routing strategy, which may name a target.
 * That target is matched to a registry item by class and alias and routed through the wrapped
 * router. Events from the wrapped router are rebroadcast to this router's observers and written
 * back to the registry, and a completed route becomes the registry's current item. Construction
 * registers both listeners and then routes NoneDevice. Routing triggered internally is skipped
 * during a system call, while route passes every request straight to the wrapped router.
 */
package audio.router

import android.util.Log.VERBOSE
import app.listener.AudioOutputDeviceRegistry
import app.listener.ItemListener
import app.audio.routing.AudioRoutingStrategy
import app.support.ExecutorProvider
import audio.device.AppGraph
import call.audio.AudioDevice
import device.SystemCallState
import java.lang.reflect.Proxy
import logging.log
import observer.ObserverCollection as ObserverInvocationHandler

@Suppress("UNCHECKED_CAST")
class RegistryAwareAudioOutputRouter(
        private val registry: AudioOutputDeviceRegistry,
        private val audioOutputRouter: DisposableOutputRouter<AudioDevice>,
        private val routingStrategy: AudioRoutingStrategy
) : DisposableOutputRouter<AudioDevice> {
    override val observers: RouterObserverCollection<AudioDevice> = Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            ObserverInvocationHandler<RouterObserver<AudioDevice>>(ExecutorProvider.defaultDispatcher)
    ) as RouterObserverCollection<AudioDevice>
    /**
     * Only the public route sets this, so it holds the last externally requested device, even when
     * that route failed or an internal route replaced it.
     */
    private var currentDevice: AudioDevice? = null
    private val forwardingObserver: RouterObserver<AudioDevice> = object :
            RouterObserver<AudioDevice> {
        override fun onRouteCompleted(item: AudioDevice) {
            observers.onRouteCompleted(item)
            // The registry's current item changes only when a route completes, not when it starts.
            registry.setCurrentItem(item)
        }

        override fun onRouteStarted(item: AudioDevice) {
            observers.onRouteStarted(item)
            registry.update(item)
        }

        override fun onRouteFailed(item: AudioDevice, error: RouterException) {
            observers.onRouteFailed(item, error)
            // A failure is handled as though the failed device had been removed while it was
            // current, and any fallback the strategy returns is routed.
            routingStrategy.onDeviceRemoved(item, item, registry.getItems())?.let {
                routeToMatchingDevice(it)
            }
        }

        override fun onItemReleased(item: AudioDevice) {
            // A released item is only refreshed in the registry and is not passed on to this
            // router's observers.
            registry.update(item)
        }
    }
    private val registryListener = object : ItemListener<AudioDevice> {
        override fun onAdded(item: AudioDevice) = onItemAdded(item)

        override fun onRemoved(item: AudioDevice) = onItemRemoved(item)

        override fun onUpdated(item: AudioDevice) = onItemUpdated(item)

        override fun onCurrentChanged(item: AudioDevice?) = onCurrentItemChanged(item)

        override fun onCleared(item: AudioDevice) = Unit

        private fun onCurrentItemChanged(item: AudioDevice?) {
            // The comparison uses the last externally requested device, not the device the wrapped
            // router last completed.
            val isSameDevice = getCurrentDevice() == item
            // A null from the strategy means the route stays as it is.
            val target = routingStrategy.onDeviceSelected(item, isSameDevice, registry.getItems()) ?: return

            routeToMatchingDevice(target)

            val logger = AppGraph.instance.logger
            logger?.log(
                    VERBOSE,
                    message = "RegistryAwareAudioOutputRouter.onCurrentItemChanged | " +
                            "current device changed from registry: ${item?.alias}, " +
                            "target device: ${target.alias}"
            )
        }

        // The strategy receives the new device, the registry's current item (or a fresh NoneDevice
        // when there is none) and the full item list.
        private fun onItemAdded(item: AudioDevice) {
            // Until the initial NoneDevice route completes (on another observer thread), the registry has no current item.
            val target =
                    routingStrategy.onDeviceAdded(item, registry.getCurrentItem() ?: AudioDevice.NoneDevice(), registry.getItems())
                            ?: return

            routeToMatchingDevice(target)

            val logger = AppGraph.instance.logger
            logger?.log(
                    VERBOSE, message = "RegistryAwareAudioOutputRouter.onItemAdded | " +
                    "added device on registry: ${item.alias}, " +
                    "target device: ${target.alias}"
            )
        }

        private fun onItemRemoved(item: AudioDevice) {
            // While the current item is NoneDevice, removing a device never changes the route.
            if (registry.getCurrentItem() is AudioDevice.NoneDevice) return
            val target =
                    routingStrategy.onDeviceRemoved(item, registry.getCurrentItem(), registry.getItems())
                            ?: return

            routeToMatchingDevice(target)

            val logger = AppGraph.instance.logger
            logger?.log(
                    VERBOSE,
                    message = "RegistryAwareAudioOutputRouter.onItemRemoved | " +
                            "removed device from registry: ${item.alias}, " +
                            "target device: ${target.alias}"
            )
        }

        private fun onItemUpdated(item: AudioDevice) {
            // no-op
        }
    }

    init {
        // Both listeners are registered before the initial route, so the started and completed
        // events of the NoneDevice route reach the forwarding observer and update the registry.
        registry.addObserver(registryListener)
        audioOutputRouter.addObserver(forwardingObserver)
        routeItem(AudioDevice.NoneDevice())
    }

    override fun dispose() {
        registry.removeObserver(registryListener)
        audioOutputRouter.dispose()
    }

    override fun addObserver(observer: RouterObserver<AudioDevice>) {
        observers.add(observer)
    }

    override fun route(item: AudioDevice) {
        // This is recorded before routing and stays set even if the wrapped router later reports a
        // failure.
        currentDevice = item
        routeItem(item)
    }

    fun getCurrentDevice() = currentDevice

    private fun routeToMatchingDevice(device: AudioDevice) {
        // Internal routing is not allowed while a system call is active.
        val isSystemCall = SystemCallState.isInSystemCall()
        if (isSystemCall) return
        // Matching by class and alias lets the strategy return any instance describing a device;
        // the registry's own instance is routed, and nothing is routed when no item matches.
        val matchingDevice =
                registry.getItems().firstOrNull { it::class == device::class && device.alias == it.alias }
                        ?: return
        routeItem(matchingDevice)
    }

    private fun routeItem(device: AudioDevice) {
        val logger = AppGraph.instance.logger
        logger?.log(VERBOSE,
                message = "RegistryAwareAudioOutputRouter.route | routing item ${device.alias}")
        audioOutputRouter.route(device)
    }
}
