/*
 * Contract for Bluetooth output routers that can be disposed, react to SCO start and stop, report
 * a lifecycle state and stop routing.
 */
package audio.router2

import audio.router.DisposableOutputRouter
import bluetooth.listeners.ScoStateListener
import call.audio.AudioDevice

interface AudioOutputRouter : DisposableOutputRouter<AudioDevice.BluetoothDevice>, ScoStateListener {
    enum class RouterState {
        DISPOSED,
        IDLE,
        ROUTING
    }

    val state: RouterState

    fun stopRouting()
}
