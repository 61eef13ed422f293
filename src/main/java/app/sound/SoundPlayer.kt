/*
 * Common contract for sound players; by default, stop acts instantly and has no callback.
 */
package app.sound

interface SoundPlayer {
    fun stop(onStopped: (() -> Unit)? = null, instantly: Boolean? = true)
    fun isPlaying(): Boolean
    fun start()
}
