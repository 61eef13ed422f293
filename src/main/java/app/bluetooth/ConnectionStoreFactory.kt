package app.bluetooth

import android.content.Context

/**
 * Each create() call builds a new GenericBluetoothAudioOutputMonitor for this context.
 */
class ConnectionStoreFactory(private val applicationContext: Context) :
    BluetoothAudioOutputMonitorFactory {
    override fun create(): BluetoothAudioOutputMonitor {
        return GenericBluetoothAudioOutputMonitor(applicationContext)
    }
}
