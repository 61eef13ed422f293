/*
 * A plain view that slides up to partly hide itself and back down to show, recording its state in
 * isHidden. The timer fields are required by Hideable and are not used here.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import hiding.Hideable
import app.ui.utils.ContextUtils

/**
 * Top anchor view that hides by sliding up.
 */
@SuppressLint("ViewConstructor")
internal class HideableTopAnchor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Hideable {

    private val animationDurationMs = 300L

    override var hidingTimer: CountDownTimer? = null
    override var millisUntilTimerFinish: Long = 0

    /**
     * Flips as soon as an animation starts, not when it finishes.
     */
    var isHidden = false

    override fun hide() {
        isHidden = true

        // Moves up by half its height minus 16dp. For a height of 200px with 16dp equal to 48px,
        // it moves to -52px.
        animate()
            .translationY(-(height / 2).toFloat() + ContextUtils.dpToPx(context, 16F))
            .setDuration(animationDurationMs)
            .start()
    }

    fun show() {
        isHidden = false
        // Returning to zero undoes any hide, whatever its offset was.
        animate().translationY(0F)
            .setDuration(animationDurationMs)
            .start()
    }
}
