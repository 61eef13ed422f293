package ui

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import kotlin.math.min

/**
 * The [FragmentActivity] this context stands for, unwrapping context wrappers; null when there is
 * none.
 */
fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext?.findFragmentActivity()
    else -> null
}

/**
 * The shorter side, in px, of the window's decor view, or of the display while the view has not
 * been laid out or there is no activity.
 */
fun Context.getMinDecorSize(): Int {
    val decor = findFragmentActivity()?.window?.decorView
    if (decor != null && decor.width > 0 && decor.height > 0) return min(decor.width, decor.height)
    val metrics = resources.displayMetrics
    return min(metrics.widthPixels, metrics.heightPixels)
}

/**
 * The fragment activity this context belongs to, if any (see [findFragmentActivity]).
 */
fun Context.getFragmentActivity(): FragmentActivity? = findFragmentActivity()
