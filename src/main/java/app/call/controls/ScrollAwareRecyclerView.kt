package app.call.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The recycler view of the call screen's stream lists.
 */
class ScrollAwareRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr)

/**
 * The adapter position of the item that holds [view] (the item view or one inside it), or null
 * when no item of this list holds it.
 */
fun RecyclerView.findViewPosition(view: View): Int? {
    var child: View = view
    while (child.parent !== this) child = child.parent as? View ?: return null
    return getChildAdapterPosition(child).takeIf { it != RecyclerView.NO_POSITION }
}

/**
 * True when [position] is the last item of this list's adapter.
 */
fun RecyclerView.isLastPosition(position: Int): Boolean = position == (adapter?.itemCount ?: 0) - 1
