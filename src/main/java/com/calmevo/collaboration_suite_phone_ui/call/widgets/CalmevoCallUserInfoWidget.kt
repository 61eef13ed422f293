package com.calmevo.collaboration_suite_phone_ui.call.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import com.google.android.material.button.MaterialButton

/**
 * Name bar over a featured stream: back button, the user's name and a fullscreen button. The
 * buttons are Material buttons, so the bar needs a Material Components theme.
 */
class CalmevoCallUserInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var backButton: MaterialButton? = MaterialButton(context).apply { id = R.id.calmevo_back_button }
        private set

    private val name = TextView(context)

    var fullscreenActionButton: MaterialButton? = MaterialButton(context).apply { id = R.id.calmevo_fullscreen_action_button }
        private set

    /**
     * Whether the bar pads itself for the system bars; when false the caller sets the top padding.
     */
    var considerSystemAwareHints = true
        set(value) {
            field = value
            fitsSystemWindows = value
        }

    /**
     * The user's name.
     */
    var text: CharSequence?
        get() = name.text
        set(value) {
            name.text = value
        }

    init {
        orientation = HORIZONTAL
        addView(backButton)
        addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(fullscreenActionButton)
    }

    fun setTopPadding(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

    /**
     * Puts the fullscreen button back to its initial, unselected and unfocused state.
     */
    fun resetFullscreenButton() {
        fullscreenActionButton?.isSelected = false
        fullscreenActionButton?.clearFocus()
    }

    /**
     * Fades the bar in or out, then reports the visibility reached.
     */
    fun animateVisibility(visible: Boolean, callback: (Boolean) -> Unit) {
        cancelAnimation()
        if (visible) visibility = View.VISIBLE
        animate().alpha(if (visible) 1f else 0f).setDuration(ANIMATION_DURATION).withEndAction {
            if (!visible) visibility = View.INVISIBLE
            callback(visible)
        }.start()
    }

    fun cancelAnimation() = animate().cancel()

    private companion object {
        const val ANIMATION_DURATION = 300L
    }
}
