package animations

import android.view.View

/**
 * Fades this view out and then removes it from the layout (GONE), then calls [onHidden].
 */
fun View.hideView(onHidden: (() -> Unit)?) {
    animate().cancel()
    animate().alpha(0f).setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong()).withEndAction {
        visibility = View.GONE
        alpha = 1f
        onHidden?.invoke()
    }.start()
}
