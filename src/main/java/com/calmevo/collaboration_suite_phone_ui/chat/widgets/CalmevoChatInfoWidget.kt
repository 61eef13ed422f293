package com.calmevo.collaboration_suite_phone_ui.chat.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import resources.R

/**
 * Header of the chat screen: the other user's avatar, name and state (online, offline since a
 * time, in a call, or the chat's own connection state).
 */
class CalmevoChatInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** The states the header shows. */
    sealed class State {
        class Online : State()
        /** Offline, [lastSeen] being when the user was last online (or a plain "offline"). */
        class Offline(val lastSeen: String) : State()
        class InCall : State()
        class PresenceUnavailable : State()
        class WaitingForNetwork : State()
        class Connecting : State()
    }

    val contactImageView: ImageView? = ImageView(context)
    val contactNameView: TextView? = TextView(context)
    val stateView = TextView(context)

    var state: State = State.WaitingForNetwork()
        private set

    init {
        orientation = HORIZONTAL
        addView(contactImageView)
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(contactNameView)
            addView(stateView)
        })
    }

    fun setState(state: State) {
        this.state = state
        stateView.text = when (state) {
            is State.Online -> context.getString(R.string.chat_user_status_online)
            is State.Offline -> state.lastSeen
            is State.InCall -> context.getString(R.string.chat_user_status_in_call)
            is State.PresenceUnavailable -> context.getString(R.string.chat_user_status_unavailable)
            is State.WaitingForNetwork -> context.getString(R.string.chat_status_waiting_for_network)
            is State.Connecting -> context.getString(R.string.chat_status_connecting)
        }
    }
}
