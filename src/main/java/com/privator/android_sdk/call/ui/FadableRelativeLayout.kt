/*
 * A RelativeLayout counterpart of FadableConstraintLayout with a black fade background and an
 * owner-set pivot id. On detach it only clears the fade animation.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import fade.Fadable
import fade.fadeAnimation

@SuppressLint("ViewConstructor")
internal open class FadableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), Fadable<RelativeLayout> {

    /**
     * Holds -1 until the owner sets it, and it is returned as-is by fadePivotViewId.
     */
    var pivotViewId: Int = -1

    override val fadeBackground: Drawable
        get() = ColorDrawable(Color.BLACK)

    override val fadePivotViewId: Int?
        get() = pivotViewId

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the fade animation so that a later attach starts without it.
        fadeAnimation = null
    }
}
