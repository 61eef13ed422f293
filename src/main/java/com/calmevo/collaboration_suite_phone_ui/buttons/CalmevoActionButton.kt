package com.calmevo.collaboration_suite_phone_ui.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Round action button of the call and chat controls: an icon button with a text label below it
 * (or beside it, once the orientation is set to horizontal).
 */
open class CalmevoActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The icon button; clicks on it are clicks on this action.
     */
    var button: ImageButton? = ImageButton(context).also { it.setOnClickListener { performClick() } }
        private set

    /**
     * The text under the icon.
     */
    var label: TextView? = TextView(context).also { it.gravity = Gravity.CENTER }
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(button)
        addView(label)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        button?.isEnabled = enabled
        label?.isEnabled = enabled
    }
}
