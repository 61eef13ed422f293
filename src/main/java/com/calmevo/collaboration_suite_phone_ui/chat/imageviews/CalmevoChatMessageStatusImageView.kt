/*
 * Stores the last delivery status set on an own message's image and shows it as that state's
 * platform drawable, with the state's name in lower case as the content description.
 */
package com.calmevo.collaboration_suite_phone_ui.chat.imageviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image showing the delivery status of an own chat message: pending, sent or seen.
 */
class CalmevoChatMessageStatusImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    enum class State(val iconRes: Int) {
        PENDING(android.R.drawable.ic_menu_recent_history),
        SENT(android.R.drawable.checkbox_off_background),
        SEEN(android.R.drawable.checkbox_on_background)
    }

    /**
     * Null until the first setState call; only setState changes it.
     */
    var state: State? = null
        private set

    fun setState(state: State) {
        this.state = state
        setImageResource(state.iconRes)
        contentDescription = state.name.lowercase()
    }
}
