/*
 * Starts and stops Bluetooth SCO audio through AudioManager and turns the result into one-shot
 * ScoListener callbacks. startSco and stopSco each send the request and then check once a second
 * on a DelayedRunner until the SCO state matches. The onScoStarted and onScoStopped overrides are
 * also called from those checks, and they use scoActive so each transition reaches the listener
 * once. ProfileProxy is registered at construction and is unregistered only in release.
 */
package audio.router2

import android.content.Context
import android.media.AudioManager
import app.audio.pulseSpeakerphone
import app.support.DelayedRunner
import bluetooth.listeners.ScoStateListener
import bluetooth.proxy.ProfileProxy

internal class BluetoothScoManager(
    applicationContext: Context,
    private val listener: ScoListener
) : ScoStateListener {

    companion object

    private val context = applicationContext
    private var profileProxy = ProfileProxy(this)
    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private var scoStartHandler = DelayedRunner()
    private var scoStopHandler = DelayedRunner()

    /**
     * True between a forwarded start and a forwarded stop. It gates both overrides and both
     * periodic checks.
     */
    private var scoActive = false

    init {
        profileProxy.register(applicationContext)
    }

    override fun onScoStarted() {
        if (scoActive) {
            return
        }
        scoActive = true
        scoStartHandler.cancel(null)
        listener.onScoStarted()
    }

    override fun onScoStopped() {
        if (!scoActive) {
            return
        }
        scoActive = false
        scoStopHandler.cancel(null)
        listener.onScoStopped()
    }

    /**
     * scoActive is left unchanged here.
     */
    fun release() {
        profileProxy.unregister(context)
        audioManager.stopBluetoothSco()
        scoStartHandler.cancel(null)
        scoStopHandler.cancel(null)
    }

    fun isScoActive() = scoActive

    fun startSco() {
        // Cancels any pending check from an earlier start or stop before sending the new request.
        scoStartHandler.cancel(null)
        scoStopHandler.cancel(null)

        audioManager.startBluetoothSco()
        // keeps retrying every second until sco audio is on
        scoStartHandler.postDelayed(object : Runnable {
            override fun run() {
                // Example: one second after the request, SCO is still off and not active, so the
                // listener hears onScoFailed, the request is repeated and the check runs again a
                // second later. Once isBluetoothScoOn is true, or a callback has set scoActive,
                // onScoStarted is called; it does nothing if SCO is already active.
                val isBluetoothConnectionFailed = !audioManager.isBluetoothScoOn
                if (!isScoActive() && isBluetoothConnectionFailed) {
                    listener.onScoFailed()
                    audioManager.pulseSpeakerphone()
                    audioManager.startBluetoothSco()
                    scoStartHandler.postDelayed(this, 1000)
                } else {
                    scoStopHandler.cancel(null)
                    scoStartHandler.cancel(null)
                    onScoStarted()
                }
            }
        }, 1000)
    }

    fun stopSco() {
        scoStopHandler.cancel(null)
        scoStartHandler.cancel(null)

        audioManager.stopBluetoothSco()
        // keeps retrying every second until sco audio is off
        scoStopHandler.postDelayed(object : Runnable {
            override fun run() {
                // If SCO was never active, the first check goes straight to onScoStopped, which
                // returns without calling the listener.
                val scoNeedsStop = audioManager.isBluetoothScoOn
                if (isScoActive() && scoNeedsStop) {
                    audioManager.stopBluetoothSco()
                    scoStopHandler.postDelayed(this, 1000)
                } else {
                    scoStopHandler.cancel(null)
                    scoStartHandler.cancel(null)
                    onScoStopped()
                }
            }
        }, 1000)
    }

    /**
     * Implemented by BluetoothAudioOutputRouter2. onScoFailed is called on every failed start
     * check, not just once.
     */
    interface ScoListener {
        fun onScoStopped()
        fun onScoStarted()
        fun onScoFailed()
    }
}
