/*
 * Spaces chat message rows vertically. Each row gets a 4dp top gap when the next adapter item has
 * the same sid, or 16dp when it does not. The first and last positions get 16dp edge margins.
 */
package chat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.ChatMessageAdapter
import app.ui.utils.ContextUtils

class ChatItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Offsets already set by the superclass are kept; the rest only runs while top is still
        // zero.
        if (outRect.top != 0)
            return

        outRect.bottom = 0
        outRect.top = ContextUtils.dpToPx(view.context, 4f)

        val adapter = parent.adapter as ChatMessageAdapter
        val position = parent.getChildAdapterPosition(view)
        val currentItem = adapter.getItemAt(position) ?: return

        if (position == 0) { // top
            outRect.bottom = ContextUtils.dpToPx(view.context, 16f)
        }
        if (position == adapter.itemCount - 1) { // bottom
            outRect.top = ContextUtils.dpToPx(view.context, 16f)
        }
        
        // With a single item the edge values stay; otherwise the top set above is replaced by the
        // sid comparison below.
        if ((parent.adapter as ChatMessageAdapter).itemCount < 2) {
            // The decorated list has fewer than two items
            return
        }

        // Example: sids A, A, B give position 0 a 4dp top (next is A) and position 1 a 16dp top
        // (next is B).
        val nextItem = adapter.getItemAt(position + 1)
        if (nextItem != null && nextItem.sid == currentItem.sid) {
            outRect.top = ContextUtils.dpToPx(view.context, 4f)
        } else {
            outRect.top = ContextUtils.dpToPx(view.context, 16f)
        }
    }
}
