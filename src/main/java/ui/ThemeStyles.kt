package ui

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.core.widget.TextViewCompat

/**
 * The style id the theme gives to the attribute [attr], 0 when the theme sets none.
 */
internal fun Context.getAudioRouteStyleId(attr: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

/**
 * Applies the text appearance [style] to [view], if there is one.
 */
internal fun Context.setTextAppearance(view: TextView?, style: Int) {
    view ?: return
    TextViewCompat.setTextAppearance(view, style)
}

/**
 * The style id the theme gives to the collaboration theme attribute [attr], 0 when it sets none.
 */
internal fun Context.getCollaborationThemeAttr(attr: Int): Int = getAudioRouteStyleId(attr)
