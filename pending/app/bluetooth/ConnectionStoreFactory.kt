package app.bluetooth

import android.content.Context

/**
 * Each create() call builds a new ConnectionStore for this context.
 */
class ConnectionStoreFactory(private val applicationContext: Context) :
    BluetoothAudioOutputMonitorFactory {
    override fun create(): ConnectionStore {
        return ConnectionStore(applicationContext)
    }
}
