package com.calmevo.collaboration_suite_phone_ui.chat.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import logging.UnreadMessagesCallback

/**
 * The badge of the chat screen counting the messages below the shown ones; a click tells the
 * callback (the screen scrolls to the newest).
 */
class CalmevoChatUnreadMessagesWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var unreadCount = 0
        private set
    private var callback: UnreadMessagesCallback? = null

    init {
        isFocusable = true
        setOnClickListener { callback?.onUnreadMessagesClicked() }
    }

    fun setCallback(callback: UnreadMessagesCallback?) {
        this.callback = callback
    }

    fun setUnreadCount(count: Int) {
        unreadCount = count
        text = count.toString()
    }

    fun addUnreadMessages(count: Int = 1) = setUnreadCount(unreadCount + count)

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
