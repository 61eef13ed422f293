package ui

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import resources.ResourceDrawables
import java.util.WeakHashMap

/**
 * The focus highlight drawn over each view, for views without [View.setForeground] (before API 23).
 */
private val legacyHighlights = WeakHashMap<View, Drawable>()

/**
 * Draws the focus highlight over this view through its overlay, replacing any earlier one.
 */
internal fun View.applyLegacyHighlight() {
    removeLegacyHighlight()
    val highlight = ContextCompat.getDrawable(context, ResourceDrawables.focus_highlight) ?: return
    highlight.setBounds(0, 0, width, height)
    overlay.add(highlight)
    legacyHighlights[this] = highlight
}

/**
 * Removes the highlight drawn by [applyLegacyHighlight], if any.
 */
internal fun View.removeLegacyHighlight() {
    legacyHighlights.remove(this)?.let { overlay.remove(it) }
}

/**
 * Moves this view back to the given translation.
 */
internal fun View.resetTranslation(x: Float, y: Float) {
    translationX = x
    translationY = y
}
