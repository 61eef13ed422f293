package bluetooth.proxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import bluetooth.listeners.ScoStateListener

/**
 * Passes the SCO audio state broadcasts of the AudioManager on to [listener]: connected as
 * started, disconnected as stopped. Other states (connecting, error) are not passed on.
 */
internal class ProfileProxy(private val listener: ScoStateListener) : BroadcastReceiver() {

    private var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> listener.onScoStarted()
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> listener.onScoStopped()
        }
    }

    fun register(context: Context) {
        if (registered) return
        registered = true
        context.applicationContext.registerReceiver(this, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
    }

    fun unregister(context: Context) {
        if (!registered) return
        registered = false
        context.applicationContext.unregisterReceiver(this)
    }
}
