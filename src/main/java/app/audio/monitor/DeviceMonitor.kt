package app.audio.monitor

import call.audio.AudioDevice

/**
 * Watches one kind of audio output device and tells its observers when a device is attached or
 * detached. Nothing is reported before [start] or after [stop].
 */
interface DeviceMonitor<T : AudioDevice> {
    fun addObserver(observer: DeviceMonitorListener<T>)

    fun removeObserver(observer: DeviceMonitorListener<T>)

    fun start()

    fun stop()
}
