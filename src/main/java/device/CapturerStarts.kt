package device

import app.support.CachedPropertyDelegate
import capture.Capturer

private val startedOnceDelegate = CachedPropertyDelegate<Capturer, Boolean>({ false })

/** Whether the capturer has started before; false until set. */
private var Capturer.startedOnce by startedOnceDelegate

internal fun Capturer.hasStartedOnce() = startedOnce

internal fun Capturer.setHasStartedOnce(started: Boolean) {
    startedOnce = started
}
