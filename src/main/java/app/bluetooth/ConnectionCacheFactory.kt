/*
 * Each create() call builds a new AudioOutputMonitor from the stored application context.
 */
package app.bluetooth

import android.content.Context

class ConnectionCacheFactory(private val applicationContext: Context) :
    BluetoothAudioOutputMonitorFactory {
    override fun create(): AudioOutputMonitor {
        return AudioOutputMonitor(applicationContext)
    }
}
