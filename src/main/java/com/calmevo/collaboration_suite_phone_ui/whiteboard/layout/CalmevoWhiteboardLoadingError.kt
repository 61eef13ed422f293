/*
 * A vertical layout holding one button whose click runs whatever callback is stored in reload at
 * that moment.
 */
package com.calmevo.collaboration_suite_phone_ui.whiteboard.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/**
 * Shown when the whiteboard fails to load; its button calls [reload].
 */
class CalmevoWhiteboardLoadingError @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Null by default, in which case a click does nothing; it can be set or replaced at any time
     * because the listener reads it on each click.
     */
    var reload: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(Button(context).apply {
            setText(android.R.string.search_go)
            setOnClickListener { reload?.invoke() }
        })
    }
}
