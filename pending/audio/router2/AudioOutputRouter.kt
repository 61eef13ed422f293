package audio.router2

import audio.router.DisposableOutputRouter
import bluetooth.listeners.ScoStateListener
import call.audio.AudioOutputDevice

interface AudioOutputRouter : DisposableOutputRouter<AudioOutputDevice.Bluetooth>, ScoStateListener {
    /**
     * route() refuses to do anything once the state is DISPOSED.
     */
    enum class RouterState {
        DISPOSED,
        IDLE,
        ROUTING
    }

    val state: RouterState

    fun stopRouting()
}
