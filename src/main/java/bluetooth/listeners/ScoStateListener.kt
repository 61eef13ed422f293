package bluetooth.listeners

/**
 * Told when the Bluetooth SCO audio link comes up or goes down.
 */
interface ScoStateListener {
    fun onScoStarted()

    fun onScoStopped()
}
