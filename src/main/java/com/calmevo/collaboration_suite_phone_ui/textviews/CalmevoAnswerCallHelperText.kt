package com.calmevo.collaboration_suite_phone_ui.textviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Hint shown above the answer button of an incoming call.
 */
class CalmevoAnswerCallHelperText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Shows the text after [delayMillis], if [isVisible] still answers true then.
     */
    fun show(isVisible: () -> Boolean, delayMillis: Long) {
        postDelayed({ if (isVisible()) visibility = View.VISIBLE }, delayMillis)
    }

    fun hide() {
        visibility = View.GONE
    }
}
