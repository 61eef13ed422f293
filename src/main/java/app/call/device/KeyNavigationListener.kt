package app.call.device

import android.view.KeyEvent
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** A screen navigated by keys: a key pressed once, pressed twice in a row, or pressed more times. */
internal interface KeyNavigationListener {
    fun onKeyPressed(keyCode: Int, event: KeyEvent?)
    fun onKeyReleased(keyCode: Int, event: KeyEvent?)
    fun onKeyRepeated(keyCode: Int, event: KeyEvent?, repeatCount: Int)
}

/** The trackers' listeners for each screen, kept while the screen lives (the tracker holds its listener weakly). */
private val navigationListeners = WeakHashMap<KeyNavigationListener, KeyEventListener>()

/**
 * A tracker of [screen]'s key presses: one press is the key released, two the key pressed, more
 * the key repeated.
 */
internal fun DoubleTapTracker(screen: KeyNavigationListener): DoubleTapTracker {
    val screenRef = WeakReference(screen)
    val listener = object : KeyEventListener {
        override fun onKeyUp(keyCode: Int, event: KeyEvent) { screenRef.get()?.onKeyReleased(keyCode, event) }
        override fun onKeyDown2(keyCode: Int, event: KeyEvent) { screenRef.get()?.onKeyPressed(keyCode, event) }
        override fun onKeyMultiple(keyCode: Int, event: KeyEvent, repeatCount: Int) { screenRef.get()?.onKeyRepeated(keyCode, event, repeatCount) }
    }
    synchronized(navigationListeners) { navigationListeners[screen] = listener }
    return DoubleTapTracker(listener)
}
