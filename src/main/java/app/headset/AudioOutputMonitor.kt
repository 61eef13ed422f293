/*
 * Bridges the platform headset-plug broadcast into the base output-device monitor by forwarding
 * plug and unplug events from a receiver to two abstract hooks that subclasses implement. The base
 * class receives an observer collection built as a dynamic proxy over the ObserverCollection
 * interface. start registers the receiver after the base start runs, and stop unregisters it after
 * the base stop, so the two calls must be paired.
 */
package app.headset

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.audio.monitor.BaseAudioOutputDeviceMonitor
import app.audio.monitor.DeviceMonitorListener
import app.support.ExecutorProvider
import call.audio.AudioDevice
import java.lang.reflect.Proxy
import observer.ObserverApi as ObserverCollection
import observer.ObserverCollection as ObserverInvocationHandler

/**
 * An abstract audio output device monitor for wired headsets.
 *
 * @param T
 * @param applicationContext
 */
abstract class AudioOutputMonitor<T : AudioDevice>(private val applicationContext: Context) :
    BaseAudioOutputDeviceMonitor<T>(
        // observers are reached through a proxy that dispatches calls on the default executor
        Proxy.newProxyInstance(
            ObserverCollection::class.java.classLoader,
            arrayOf(ObserverCollection::class.java),
            ObserverInvocationHandler<DeviceMonitorListener<T>>(ExecutorProvider.defaultDispatcher)
        ) as ObserverCollection<DeviceMonitorListener<T>>
    ) {

    private val wiredHeadsetReceiver = WiredHeadsetReceiver(object : WiredHeadsetReceiverListener {

        override fun onPlugged() = this@AudioOutputMonitor.onPlugged()

        override fun onUnplugged() = this@AudioOutputMonitor.onUnplugged()
    })

    override fun start() {
        super.start()
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state right away; registration is skipped when applicationContext is null.
        applicationContext.applicationContext?.registerReceiver(
            wiredHeadsetReceiver,
            IntentFilter(Intent.ACTION_HEADSET_PLUG)
        )
    }

    override fun stop() {
        super.stop()
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so stop must follow a start.
        applicationContext.applicationContext?.unregisterReceiver(wiredHeadsetReceiver)
    }

    /**
     * On plugged
     *
     */
    abstract fun onPlugged()

    /**
     * On unplugged
     *
     */
    abstract fun onUnplugged()
}
