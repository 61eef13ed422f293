/*
 * Binds a row that shows only a message's display time, formatted as a today-or-yesterday label
 * using the row's context.
 */
package app.chat.messages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.db.ChatDbMessage
import app.util.DateFormatter
import resources.ResourceIds
import com.google.android.material.textview.MaterialTextView

class TextMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val rootView = view

    /**
     * Looked up once when the holder is created, so binding does not search the view tree.
     * Construction fails if the layout lacks this id.
     */
    private val messageTextView: MaterialTextView = view.findViewById<MaterialTextView>(ResourceIds.messageTextView)!!

    fun bindMessage(message: ChatDbMessage?) {
        if (message == null) return

        messageTextView.text = DateFormatter.formatTodayOrYesterday(rootView.context, message.getDisplayTime())
    }
}
