package app.bluetooth

/**
 * Builds a Bluetooth audio output monitor.
 */
interface BluetoothAudioOutputMonitorFactory {
    fun create(): BluetoothAudioOutputMonitor
}
