/*
 * Tracks whether one wired headset is plugged in and reports each change to observers as an attach
 * or detach event. The parent's plug hooks call setAttached, which stores the flag and notifies
 * every observer. addObserver and start replay an attach for observers that arrive while the
 * headset is already plugged.
 */
package app.headset

import android.content.Context
import app.audio.monitor.DeviceMonitorListener
import app.audio.monitor.MonitorState
import audio.device.AppGraph
import call.audio.AudioDevice.WiredHeadsetDevice
import logging.log

/**
 * An audio output device monitor for a wired headset.
 *
 * @param applicationContext
 */
open class WiredHeadsetAudioOutputMonitor(applicationContext: Context) :
    AudioOutputMonitor<WiredHeadsetDevice>(applicationContext) {

    /**
     * Shared device instance passed to observers on plug changes and on start.
     */
    private val headset = WiredHeadsetDevice()

    /**
     * This private flag is never reset by stop, so a restart re-announces a headset that was last
     * seen plugged.
     */
    private var attached = false

    /**
     * Add observer
     *
     * @param observer
     */
    override fun addObserver(observer: DeviceMonitorListener<WiredHeadsetDevice>) {
        super.addObserver(observer)
        // A late observer gets an immediate attach instead of waiting for the next plug change.
        if (attached) {
            AppGraph.instance.logger?.log(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $observer...")
            observer.onDeviceAttached(
                WiredHeadsetDevice()
            )
        }
    }

    /**
     * On plugged
     *
     */
    override fun onPlugged() {
        setAttached(true)
    }

    /**
     * Start
     *
     */
    override fun start() {
        super.start()
        // The replay runs only after the base start and only while the state is RUNNING.
        if (attached && state == MonitorState.RUNNING) {
            // notifying the observers of the already attached headset
            observers.forEachObserver {
                AppGraph.instance.logger?.log(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $it...")
                it.onDeviceAttached(headset)
            }
        }
    }

    /**
     * On unplugged
     *
     */
    override fun onUnplugged() {
        setAttached(false)
    }

    /**
     * Set attached
     *
     * @param value
     */
    fun setAttached(value: Boolean) {
        attached = value
        // No check for an unchanged value: two plugged events in a row send two onDeviceAttached
        // calls to each observer.
        observers.forEachObserver { if (attached) it.onDeviceAttached(headset) else it.onDeviceDetached(headset) }
    }
}
