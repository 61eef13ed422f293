/*
 * A ConstraintLayout-style fadable container built on FadableLayout. It reports a black fade
 * background and a pivot view id set by its owner. On detach it drops the fade animation and
 * pointer views so that nothing from a previous attachment stays behind.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.call.controls.pivotView
import app.call.controls.pointerViews
import fade.Fadable
import fade.fadeAnimation
import layouts.FadableLayout

@SuppressLint("ViewConstructor")
internal open class FadableConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FadableLayout(context, attrs, defStyleAttr), Fadable<ConstraintLayout> {

    /**
     * Holds -1 until the owner sets it. It is exposed through fadePivotViewId, which never returns
     * null from this class.
     */
    var pivotViewId: Int = -1

    /**
     * Each read builds a new drawable.
     */
    override val fadeBackground: Drawable
        get() = ColorDrawable(Color.BLACK)

    override val fadePivotViewId: Int?
        get() = pivotViewId

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        fadeAnimation = null
        // Pointer views are removed as children before the map is cleared, so none stay in the
        // layout.
        pointerViews.values.forEach { removeView(it) }
        pointerViews.clear()
        pivotView = null
    }
}
