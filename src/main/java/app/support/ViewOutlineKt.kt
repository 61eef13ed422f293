/*
 * Gives views a rounded outline from a stored radius and rounded flag, each update installing a
 * new outline provider that draws a round rectangle over the view's current size. refreshOutline
 * recomputes the radius but only replaces an existing provider, while clipToRadius also turns
 * outline clipping on, or off for a zero radius.
 */
package app.support

import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.min

// to track internal clip path
private val View.clipPath: Path? by CachedPropertyDelegate(ClipPathDefault)

// to track internal radius state
private var View.mRadius: Float by CachedPropertyDelegate(RadiusDefault)

// to track internal rounded state
private var View.mIsRounded: Boolean by CachedPropertyDelegate(IsRoundedDefault)

internal fun refreshOutline(view: View) = updateOutline(view)

// re-applies the rounded outline only while the view has an outline provider
private fun updateOutline(view: View) {
    with(view) {
        val radius = measuredRadius
        if (outlineProvider != null) setRoundOutline(radius)
    }
}

internal val View.currentClipPath: Path?
    get() = clipPath

internal fun View.setRounded(rounded: Boolean) {
    mIsRounded = rounded
}

internal var View.radius: Float
    get() = mRadius
    set(value) {
        mRadius = value
    }

private val View.measuredRadius: Float
    get() = if (mIsRounded) min(width, height) / 2f else mRadius

fun View.clipToRadius(radius: Float) = mClipView(radius)

private fun View.mClipView(radius: Float) {
    if (radius == 0f) {
        clipToOutline = false; return
    }
    setRoundOutline(radius)
    clipToOutline = true
}

private fun View.setRoundOutline(radius: Float) {
    // The radius is captured when the provider is created, so a new radius needs a new provider,
    // but width and height are read each time an outline is requested.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, width, height, radius)
        }
    }
}
