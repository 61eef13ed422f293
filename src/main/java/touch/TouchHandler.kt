package touch

import android.app.Activity
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

/**
 * On smart glasses the touchpad drives the screen as keys do: a tap confirms, a swipe moves the
 * focus (forward/back along the pad, up/down across it).
 */
class TouchHandler(private val activity: Activity) {

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = press(KeyEvent.KEYCODE_DPAD_CENTER)

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            press(if (abs(velocityX) > abs(velocityY)) {
                if (velocityX > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
            } else {
                if (velocityY > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP
            })
    })

    private fun press(keyCode: Int): Boolean {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        return true
    }

    fun handleTouchEvent(event: MotionEvent) = detector.onTouchEvent(event)
}
