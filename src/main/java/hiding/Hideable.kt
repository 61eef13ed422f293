package hiding

import android.os.CountDownTimer

/**
 * A view that can hide itself, after a timer when one is running.
 */
interface Hideable {
    /** The running timer that hides the view when it finishes, if any. */
    var hidingTimer: CountDownTimer?

    /** Milliseconds left on [hidingTimer]. */
    var millisUntilTimerFinish: Long

    fun hide()
}
