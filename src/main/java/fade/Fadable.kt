package fade

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import app.support.CachedPropertyDelegate
import fading.ViewAnimations

/**
 * A layout that can fade its content to [fadeBackground], around the child [fadePivotViewId].
 */
interface Fadable<T : ViewGroup> {
    val fadeBackground: Drawable
    val fadePivotViewId: Int?

    /**
     * Runs the fades of fadable layouts over the default duration.
     */
    object AnimationRunner {

        private const val DURATION = 300L

        /**
         * Fades [layout]'s content in, then calls [onEnd].
         */
        fun fadeIn(layout: Fadable<*>, onEnd: (() -> Unit)? = null) = layout.fadeIn(onEnd, DURATION)

        /**
         * Fades [layout]'s content out, then calls [onEnd].
         */
        fun fadeOut(layout: Fadable<*>, onEnd: (() -> Unit)? = null) = layout.fadeOut(onEnd, DURATION)
    }
}

private val fadeAnimationDelegate = CachedPropertyDelegate { _: Fadable<*> -> null as Animator? }

/**
 * The fade running on this layout, if any; dropped when the layout leaves the window.
 */
var Fadable<*>.fadeAnimation: Animator? by fadeAnimationDelegate

/**
 * Fades the content in over [duration] ms: the layout's fading view (see [ViewAnimations]) turns
 * transparent; then [onEnd] runs.
 */
fun Fadable<*>.fadeIn(onEnd: (() -> Unit)?, duration: Long) = fadeTo(0f, onEnd, duration)

/**
 * Fades the content out over [duration] ms: the layout's fading view turns opaque; then [onEnd]
 * runs.
 */
fun Fadable<*>.fadeOut(onEnd: (() -> Unit)?, duration: Long) = fadeTo(1f, onEnd, duration)

/**
 * Animates the fading view's alpha to [coverAlpha], replacing the fade running; without a fading
 * view [onEnd] runs at once.
 */
private fun Fadable<*>.fadeTo(coverAlpha: Float, onEnd: (() -> Unit)?, duration: Long) {
    fadeAnimation?.cancel()
    val cover = ViewAnimations.getFadingView(this) ?: return run { onEnd?.invoke() }
    val fade = ObjectAnimator.ofFloat(cover, View.ALPHA, coverAlpha).setDuration(duration)
    fade.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (fadeAnimation === animation) fadeAnimation = null
            onEnd?.invoke()
        }
    })
    fadeAnimation = fade
    fade.start()
}
