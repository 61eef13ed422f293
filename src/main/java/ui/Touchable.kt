package ui

import android.view.View

/**
 * Makes this view take the touches that reach it ([View.isClickable]), so a touch listener set on
 * it is handed a whole gesture, up to its last finger lifted, and not only its first touch.
 */
fun View.setTouchable(touchable: Boolean) {
    isClickable = touchable
}
