/*
 * Reports the loudspeaker output as an attached device to monitor listeners, but only when the
 * context reports speaker output available at construction. Attachment is announced from start to
 * observers already registered, and from addObserver to observers added while the monitor is
 * running, so an observer is reached whether it registers before or after start.
 */
package app.audio2

import android.content.Context
import app.audio.isSpeakerOutputAvailable
import app.audio.monitor.BaseAudioOutputDeviceMonitor
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import app.support.ExecutorProvider
import call.audio.AudioDevice.LoudspeakerDevice
import java.lang.reflect.Proxy
import logging.log
import observer.ObserverApi as ObserverCollection
import observer.ObserverCollection as ObserverInvocationHandler
import audio.device.AppGraph

/**
 * The observer collection handed to the base class is a dynamic proxy, so its calls go to the
 * invocation handler built with the default dispatcher.
 */
class LoudspeakerAudioOutputMonitor(
    private val applicationContext: Context,
) : BaseAudioOutputDeviceMonitor<LoudspeakerDevice>(
    // Observer collection implemented through a dynamic proxy
    observerCollection = Proxy.newProxyInstance(
        ObserverCollection::class.java.classLoader,
        arrayOf(ObserverCollection::class.java),
        ObserverInvocationHandler<DeviceMonitorListener<LoudspeakerDevice>>(ExecutorProvider.defaultDispatcher),
    ) as ObserverCollection<DeviceMonitorListener<LoudspeakerDevice>>,
) {
    /**
     * Read once when the monitor is built; later changes in speaker output availability are not
     * picked up here.
     */
    private val hasEarpiece = applicationContext.isSpeakerOutputAvailable()

    /**
     * One shared device instance, so every observer receives the same object.
     */
    private val earpiece = LoudspeakerDevice()

    override fun addObserver(observer: DeviceMonitorListener<LoudspeakerDevice>) {
        super.addObserver(observer)
        // Both checks are needed: an observer added before start is told later by start, and
        // without speaker output nothing is ever reported.
        if ((state == MonitorState.RUNNING) && hasEarpiece) {
            AppGraph.instance.logger?.log(
                2,
                message = "LoudspeakerAudioOutputMonitor.addObserver | loudspeaker available " +
                    "notifying observer $observer...",
            )
            observer.onDeviceAttached(earpiece)
        }
    }

    override fun start() {
        super.start()
        // Without speaker output the base start still runs, but no observer is notified.
        if (!hasEarpiece) {
            return
        }

        observers.forEachObserver {
            AppGraph.instance.logger?.log(
                2,
                message = "LoudspeakerAudioOutputMonitor.start | " +
                    "notifying earpiece attached for observer $it...",
            )
            it.onDeviceAttached(earpiece)
        }
    }
}
