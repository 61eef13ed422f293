package app.audio.monitor

/**
 * Whether a [DeviceMonitor] is reporting devices.
 */
enum class MonitorState {
    STOPPED,
    RUNNING
}
