/*
 * Adapts a Stream and an optional Lifecycle to MediaController: enabling maps to unmuting the
 * stream's audio, while start, stop, pause and dispose go to the lifecycle when one is set.
 */
package media.control

import app.config.Stream
import app.lifecycle.Lifecycle
import app.media.MediaController

class StreamController(
    val lifecycle: Lifecycle?,
    @JvmField var capturer: Stream?
) : MediaController {

    private var _enabled = true

    override fun setEnabled(enabled: Boolean) {
        this._enabled = enabled
        capturer?.muteAudio(!enabled)
    }

    // Without a capturer the cached flag is returned; a failing query counts as disabled.
    override fun isEnabled(): Boolean {
        val w = capturer ?: return _enabled
        return runCatching { !w.audioMuted }.getOrDefault(false)
    }

    /**
     * Reads the enabled state before pausing, then reapplies the mute if it was off, so a disabled
     * stream stays muted after the pause.
     */
    override fun pause() {
        val prevEnabled = isEnabled()
        lifecycle?.pause()
        if (!prevEnabled) setEnabled(false)
    }

    override fun stop() {
        lifecycle?.stop()
    }

    override fun start() {
        lifecycle?.start()
    }

    override fun dispose() {
        lifecycle?.dispose()
    }

}
