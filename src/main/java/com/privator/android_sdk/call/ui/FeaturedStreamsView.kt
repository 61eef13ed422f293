/*
 * Lays out one or two non-scrolling, column-ordered recycler views in a centred flexbox row. The
 * left one is created on first access. The right one is created the first time its getter is read,
 * which also sets hasRightRecyclerView. indexOfView and isPositionAtLineEdge consult the right
 * recycler only when that flag is set, so they never create it as a side effect.
 */
package com.privator.android_sdk.call.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import app.call.controls.ScrollAwareRecyclerView
import app.call.controls.findViewPosition
import app.call.controls.isLastPosition

/**
 * Shows featured streams in a left recycler view and in an optional right one.
 */
internal class FeaturedStreamsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlexboxLayout(context, attrs, defStyleAttr) {

    val leftRecyclerView: RecyclerView by lazy { createRecyclerView() }

    /**
     * Although the type is nullable, the getter never returns null. Reading it for the first time
     * adds a second recycler to the layout.
     */
    var rightRecyclerView: RecyclerView? = null
        get() {
            var recyclerView = field
            if (recyclerView == null) {
                recyclerView = createRecyclerView()
                field = recyclerView
                hasRightRecyclerView = true
            }
            return recyclerView
        }

    /**
     * Set to true by the rightRecyclerView getter. Callers should check this flag instead of
     * reading that getter, to avoid creating the view.
     */
    var hasRightRecyclerView: Boolean = false

    /**
     * Each call adds a new child that fills the parent, so it must run once per recycler.
     */
    private fun createRecyclerView(): RecyclerView {

        val recyclerView = ScrollAwareRecyclerView(context).apply {
            // A null item animator turns off change animations for items.
            this@apply.itemAnimator = null
            isFocusable = false
            isFocusableInTouchMode = false
        }

        // Scrolling is turned off in both directions, so items are laid out only within the view's
        // bounds.
        val layoutManager = NoScrollFlexboxLayoutManager(recyclerView.context)

        layoutManager.apply {
            setFlexWrap(FlexWrap.NOWRAP)
            setFlexDirection(FlexDirection.COLUMN)
            setJustifyContent(JustifyContent.FLEX_START)
            setAlignItems(AlignItems.STRETCH)
        }

        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.layoutManager = layoutManager

        addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return recyclerView
    }

    init {
        setFlexDirection(FlexDirection.ROW)
        setAlignItems(AlignItems.CENTER)
        setFlexWrap(FlexWrap.NOWRAP)
        setJustifyContent(JustifyContent.CENTER)
    }

    fun indexOfView(view: View): Int {
        val leftBoundIndex = leftRecyclerView.findViewPosition(view)
        // The flag check keeps the getter from creating a right recycler just for this lookup.
        val rightBoundIndex = if (hasRightRecyclerView) rightRecyclerView!!.findViewPosition(view) else null
        // A view found at position 2 in the left recycler gives 2, and one found only at 0 in the
        // right gives 0. The result does not say which recycler held the view. It is -1 when
        // neither holds it.
        return leftBoundIndex ?: rightBoundIndex ?: -1
    }

    fun isPositionAtLineEdge(position: Int): Boolean {
        // In a row every position counts as an edge, otherwise only the last one does
        fun isPositionLastInRecycler(recyclerView: RecyclerView, position: Int): Boolean {
            val layoutManager = (recyclerView.layoutManager as FlexboxLayoutManager)
            // Recyclers built here use COLUMN, so the ROW branch applies only if the direction is
            // changed elsewhere.
            val isLast = if (layoutManager.flexDirection == FlexDirection.ROW) {
                true
            } else recyclerView.isLastPosition(position)
            return isLast
        }

        val isRightMost = isPositionLastInRecycler(leftRecyclerView, position)

        // The same position is tested against both recyclers, and the result is true if either one
        // reports an edge.
        val isLeftMost = if (hasRightRecyclerView) isPositionLastInRecycler(rightRecyclerView!!, position) else false

        return isRightMost || isLeftMost
    }

    class NoScrollFlexboxLayoutManager(context: Context) : FlexboxLayoutManager(context) {
        override fun canScrollHorizontally() = false
        override fun canScrollVertically() = false
    }
}
