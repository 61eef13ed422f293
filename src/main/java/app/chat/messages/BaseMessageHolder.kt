/*
 * Binds a chat message into a ChatMessageLayout row. A subclass's bind fills the message content,
 * then bindCommon sets the timestamp, shows a status icon only for the user's own messages, and
 * aligns the content container to the end or start edge. Every holder reads one shared last-seen
 * timestamp to decide between PENDING, SEEN and SENT. setLastSeen must therefore be called before
 * rows are bound. Rows bound earlier keep their old status until they are bound again.
 */
package app.chat.messages

import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.recyclerview.widget.RecyclerView
import app.chat.db.ChatDbMessage
import app.ui.utils.ContextUtils.dpToPx
import app.util.DateFormatter
import chat.client.SyncClient
import com.calmevo.collaboration_suite_phone_ui.chat.imageviews.CalmevoChatMessageStatusImageView.State.PENDING
import com.calmevo.collaboration_suite_phone_ui.chat.imageviews.CalmevoChatMessageStatusImageView.State.SEEN
import com.calmevo.collaboration_suite_phone_ui.chat.imageviews.CalmevoChatMessageStatusImageView.State.SENT
import com.calmevo.collaboration_suite_phone_ui.chat.layout.ChatMessageLayout

internal open class BaseMessageHolder(
    private val chatClient: SyncClient,
    private val view: ChatMessageLayout,
) : RecyclerView.ViewHolder(view) {

    companion object {
        /**
         * Shared by every holder instance, so one call to setLastSeen affects the status of all
         * own messages bound afterwards.
         */
        private var lastSeenTimestamp: Long? = null

        @JvmStatic
        fun setLastSeen(timestamp: Long?) {
            lastSeenTimestamp = timestamp
        }
    }

    /**
     * bindCommon calls this first with a non-null message, before it applies the shared timestamp,
     * status and alignment.
     */
    open fun bind(message: ChatDbMessage?) {
        // If you get here, this is a programming error. Implement the bind(ChatDbMessage) function in your subclass;
        throw NullPointerException()
    }

    /**
     * The adapter's entry point for binding. A null message returns at once and leaves the
     * recycled view showing whatever was bound to it before.
     */
    fun bindCommon(message: ChatDbMessage?) {
        if (message == null) return

        bind(message)

        // A message counts as the user's own when its sender id equals the client's id. Such a
        // message goes to END with a status icon; any other goes to START without one.
        val ownMessage = message.sid == chatClient.id

        val alignedSide = if (ownMessage) END else START

        // Timestamp
        with(view.timestampTextView) {
            // Prefers serverTime and falls back to createdAt, flagging mgtOffset when it does. For
            // example, serverTime null and createdAt 1000 formats 1000 with mgtOffset true. At
            // least one of the two must be set, because the fallback is asserted non-null.
            if (this != null) text = DateFormatter.formatTime(message.serverTime ?: message.createdAt!!, mgtOffset = message.serverTime == null)
        }

        // Status
        if (ownMessage) {
            updateStatus(message)
            // Visibility is set in both branches because holders are recycled. A row reused from
            // an own message would otherwise keep its icon.
            view.setStatusVisible(true)
        } else {
            view.setStatusVisible(false)
        }

        with(view.context) {
            // Converts the 16dp margin to pixels for the current screen density.
            val messageMargins = dpToPx(16f)
            val constraintSet = ConstraintSet()
            with(constraintSet) {
                // Cloning keeps the layout's other constraints. Both horizontal anchors are then
                // cleared so a recycled row keeps no constraint to the opposite side before the
                // single new one is connected.
                clone(view)
                clear(view.dataViewContainer!!.id, START)
                clear(view.dataViewContainer!!.id, END)
                connect(view.dataViewContainer!!.id, alignedSide, view.id, alignedSide, messageMargins)
                applyTo(view)
            }
        }
    }

    private fun updateStatus(message: ChatDbMessage) {
        // The checks run in order: PENDING first, then SEEN, then SENT.
        if (message.serverTime != null && message.createdAt == null) {
            view.statusView?.setState(PENDING)
            return
        }

        val currentLastSeenTimestamp = lastSeenTimestamp // local copy to use in nullability check
        // A missing createdAt becomes Long.MAX_VALUE, so it never counts as seen. With lastSeen
        // 500, createdAt 400 gives SEEN, while createdAt 600 falls through to SENT.
        if (currentLastSeenTimestamp != null && (message.createdAt ?: Long.MAX_VALUE) <= currentLastSeenTimestamp) {
            view.statusView?.setState(SEEN)
            return
        }

        // When both times are null, no state is set and the icon keeps its previous state.
        if (message.createdAt != null) view.statusView?.setState(SENT)
    }
}
