package com.calmevo.collaboration_suite_phone_ui.chat.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import callbacks.ChatInputCallback
import resources.R

/**
 * The chat screen's message input: a text field and a send button. The callback is told of each
 * change of the text and, on send, of the text, which is then cleared.
 */
class CalmevoChatInputLayoutWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val input: EditText? = EditText(context)
    val send: ImageButton? = ImageButton(context).apply { contentDescription = context.getString(R.string.chat_send) }
    private var callback: ChatInputCallback? = null

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            callback?.onTextChanged(s?.toString() ?: "")
        }
    }

    init {
        orientation = HORIZONTAL
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(send)
        input!!.addTextChangedListener(watcher)
        send!!.setOnClickListener {
            val text = input.text?.toString() ?: ""
            callback?.onSend(text)
            input.text?.clear()
        }
    }

    fun setCallback(callback: ChatInputCallback?) {
        this.callback = callback
    }

    /** Drops the callback and stops watching the text. */
    fun release() {
        callback = null
        input?.removeTextChangedListener(watcher)
    }
}
