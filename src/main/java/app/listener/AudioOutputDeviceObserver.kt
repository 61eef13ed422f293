/*
 * Forwards attach and detach events from a DeviceMonitor into AudioOutputDeviceRegistry, adding or
 * removing the device there. Events arrive only between register and unregister, and subclasses
 * can override either callback to adjust the device first.
 */
package app.listener

import app.audio.monitor.DeviceMonitor
import app.audio.monitor.DeviceMonitorListener
import call.audio.AudioDevice

open class AudioOutputDeviceObserver<T : AudioDevice>(
    private val audioOutputDeviceMonitor: DeviceMonitor<T>,
    protected val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : DeviceMonitorListener<T> {

    override fun onDeviceAttached(device: T) {
        audioOutputDeviceRegistry.add(device)
    }

    override fun onDeviceDetached(device: T) {
        audioOutputDeviceRegistry.remove(device)
    }

    fun register(){
        audioOutputDeviceMonitor.addObserver(this)
    }

    fun unregister(){
        audioOutputDeviceMonitor.removeObserver(this)
    }

}
