/*
 * Counts repeated ACTION_DOWN presses of each key code within the system double-tap timeout and
 * reports the total once that window closes. onKeyEvent starts a timer on a key's first press and
 * only bumps the count on later presses. The timer's onFinish reads the count, dispatches onKeyUp,
 * onKeyDown2 or onKeyMultiple, and drops the entry. clear cancels pending timers and releases the
 * weakly held listener, so no callbacks fire afterwards.
 */
package app.call.device

import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.ViewConfiguration
import java.lang.ref.WeakReference

internal class DoubleTapTracker(
    listener: KeyEventListener
) {
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()
    private val listenerRef = WeakReference(listener)

    /**
     * Maps key code to its running timer and the number of presses seen so far.
     */
    private val eventsMap = HashMap<Int, Pair<CountDownTimer, Int>>()

    private fun createTapTimer(keyCode: Int, event: KeyEvent): CountDownTimer {
        return object : CountDownTimer(doubleTapTimeout, doubleTapTimeout / 2) {
            override fun onTick(millisUntilFinished: Long) {/* no-op */
            }

            /**
             * Passes along the event from the first press, not the latest one; a count of 3 or
             * more goes to onKeyMultiple with that count.
             */
            override fun onFinish() {
                eventsMap[keyCode]?.let {
                    when (it.second) {
                        1 -> listenerRef.get()?.onKeyUp(keyCode, event)
                        2 -> listenerRef.get()?.onKeyDown2(keyCode, event)
                        else -> listenerRef.get()?.onKeyMultiple(keyCode, event, it.second)
                    }
                }
                eventsMap.remove(keyCode)
            }
        }
    }

    fun clear() {
        eventsMap.values.forEach {
            it.first.cancel()
        }

        eventsMap.clear()

        listenerRef.clear()
    }

    fun onKeyEvent(keyCode: Int, event: KeyEvent?) {
        if (event == null || event.action != KeyEvent.ACTION_DOWN) {
            return
        }

        val keyEvents = eventsMap[keyCode]
        if (keyEvents == null) {
            createTapTimer(keyCode, event)
                .apply {
                    start()
                }
                .let {
                    eventsMap[keyCode] = Pair(it, 1)
                }
        } else {
            // Later presses do not restart the timer, so the window is measured from the first
            // press only.
            eventsMap[keyCode] = Pair(keyEvents.first, keyEvents.second + 1)
        }
    }

}
