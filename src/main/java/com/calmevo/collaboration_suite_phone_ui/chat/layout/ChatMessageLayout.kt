package com.calmevo.collaboration_suite_phone_ui.chat.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.calmevo.collaboration_suite_phone_ui.chat.imageviews.CalmevoChatMessageStatusImageView

/**
 * A chat message row: a bubble ([dataViewContainer]) holding the message's own views followed by
 * its time and, for own messages, its delivery status. The holder aligns the bubble start or end.
 */
open class ChatMessageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    var dataViewContainer: LinearLayout? = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.VERTICAL
    }

    var timestampTextView: TextView? = TextView(context)

    var statusView: CalmevoChatMessageStatusImageView? = CalmevoChatMessageStatusImageView(context)

    init {
        id = View.generateViewId()
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(timestampTextView)
            addView(statusView)
        }
        dataViewContainer!!.addView(footer)
        addView(dataViewContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topToTop = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
        })
    }

    /** Adds the message's own content above the time and status. */
    protected fun addContentView(view: View) {
        dataViewContainer!!.addView(view, 0)
    }

    fun setStatusVisible(visible: Boolean) {
        statusView?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
