/*
 * Builds a text message row by adding a single TextView as the bubble's content.
 */
package com.calmevo.collaboration_suite_phone_ui.chat.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A chat message row showing a text message.
 */
class CalmevoChatTextMessageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ChatMessageLayout(context, attrs) {

    var messageTextView: TextView? = TextView(context)

    /**
     * The superclass init has already built the bubble, so the text is placed above the time and
     * status.
     */
    init {
        addContentView(messageTextView!!)
    }
}
