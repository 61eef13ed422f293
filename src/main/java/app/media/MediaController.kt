package app.media

/**
 * Turns a media source on and off and drives its lifecycle.
 */
interface MediaController {
    fun setEnabled(enabled: Boolean)
    fun isEnabled(): Boolean
    fun pause()
    fun stop()
    fun start()
    fun dispose()
}
