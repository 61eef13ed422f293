package fade

import android.animation.Animator
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import app.support.CachedPropertyDelegate

/**
 * A layout that can fade its content to [fadeBackground], around the child [fadePivotViewId].
 */
interface Fadable<T : ViewGroup> {
    val fadeBackground: Drawable
    val fadePivotViewId: Int?
}

private val fadeAnimationDelegate = CachedPropertyDelegate { _: Fadable<*> -> null as Animator? }

/**
 * The fade running on this layout, if any; dropped when the layout leaves the window.
 */
var Fadable<*>.fadeAnimation: Animator? by fadeAnimationDelegate
