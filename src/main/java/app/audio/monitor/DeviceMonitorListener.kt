package app.audio.monitor

import call.audio.AudioDevice

/**
 * Receives the devices a [DeviceMonitor] finds and loses.
 */
interface DeviceMonitorListener<T : AudioDevice> {
    fun onDeviceAttached(device: T)

    fun onDeviceDetached(device: T)
}
