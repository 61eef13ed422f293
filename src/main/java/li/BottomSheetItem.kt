package li

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Item of a bottom sheet list: its view is inflated from [viewLayoutRes] in [viewStyle] (none when 0)
 * and given [viewId]; subclasses fill it in [initialiseViews].
 */
abstract class BottomSheetItem(val viewId: Int, val viewLayoutRes: Int, val viewStyle: Int) {

    private var view: View? = null

    fun view(): View? = view

    /**
     * Inflates this item's view into [parent] (not attached) and initialises it.
     */
    fun createView(parent: ViewGroup): View {
        val context = if (viewStyle == 0) parent.context else ContextThemeWrapper(parent.context, viewStyle)
        val view = LayoutInflater.from(context).inflate(viewLayoutRes, parent, false)
        view.id = viewId
        this.view = view
        initialiseViews()
        return view
    }

    abstract fun initialiseViews()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BottomSheetItem) return false
        return viewId == other.viewId && viewLayoutRes == other.viewLayoutRes && viewStyle == other.viewStyle
    }

    override fun hashCode(): Int {
        var result = viewId
        result = 31 * result + viewLayoutRes
        result = 31 * result + viewStyle
        return result
    }
}
