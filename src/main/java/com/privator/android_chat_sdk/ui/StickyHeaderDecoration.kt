/*
 * Draws a centred text label just above the item at one adapter position of a RecyclerView, and
 * reserves space for it through item offsets. The companion keeps at most one decoration per
 * RecyclerView in a map. attach creates or reuses that decoration and updates its position and
 * text. It then posts either the first addItemDecoration or change notifications for the old and
 * new rows. Map entries are removed by detach, or by an ON_DESTROY observer when the list's
 * context is an AppCompatActivity.
 */
package com.privator.android_chat_sdk.ui

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.calmevo.collaboration_suite_utils.ContextRetainer
import app.ui.utils.ContextUtils
import ji.ChatStyles

internal class StickyHeaderDecoration(
    val recyclerView: RecyclerView,
    position: Int,
    displayText: String
) : RecyclerView.ItemDecoration() {

    /**
     * Only the child whose adapter position equals this value gets the extra offset and the label.
     */
    var position : Int = position

    /**
     * The value is 16dp converted to pixels. It serves as extra top gap below the label and is
     * split so half sits above and half below the label.
     */
    private val verticalOffset: Float by lazy {
        with(ContextUtils) { ContextRetainer.context.dpToPx(16F).toFloat() }
    }

    /**
     * The view never joins a view hierarchy, so the setter measures it and onDraw lays it out and
     * draws it onto the canvas by hand.
     */
    private val textView: MaterialTextView =
        MaterialTextView(
            ContextThemeWrapper(
                recyclerView.context,
                ChatStyles.stickyHeaderTheme
            )
        ).apply {
            gravity = Gravity.CENTER
        }

    var text : String = displayText
        set(value) {
            field = value
            textView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textView.text = field
            textView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
        }

    /**
     * A property initializer sets the backing field without running the setter, so the text is
     * assigned again here to measure the view before the first layout pass.
     */
    init {
        text = displayText
    }


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition: Int = parent.getChildAdapterPosition(view)
        if (adapterPosition != position) return

        // For example, a 40px label and a 16dp offset at density 2 (32px) give a 72px gap above
        // the item.
        outRect.top = textView.measuredHeight + verticalOffset.toInt()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        // Only attached children are checked, so the label is drawn only while the target item is
        // on screen.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos != position) continue

            // The label is centred on the screen width, not the RecyclerView's width.
            val width = parent.context.resources.displayMetrics.widthPixels
            val left = (width - textView.measuredWidth) / 2
            val right = left + textView.measuredWidth
            val top = 0
            val bottom = top + textView.measuredHeight + verticalOffset.toInt()
            // Laying out at the origin sets the view's size; the canvas translation below then
            // places it.
            textView.layout(left, top, right, bottom)
            canvas.save()

            val txtViewLeft = left.toFloat()
            // With child.top 500, height 40 and offset 32, the label is drawn at 444, inside the
            // 428 to 500 gap, leaving 16px above and below it.
            val txtViewTop = child.top.toFloat() - textView.measuredHeight - verticalOffset.toInt()/2
            canvas.translate(txtViewLeft, txtViewTop )
            textView.draw(canvas)
            canvas.restore()
        }
    }

    companion object {

        /**
         * The map holds strong references to RecyclerViews until detach or the activity's
         * ON_DESTROY removes them.
         */
        @SuppressLint("StaticFieldLeak")
        private val decorations = HashMap<RecyclerView, StickyHeaderDecoration>()

        fun attach(parent: RecyclerView, position: Int, text: String): StickyHeaderDecoration {
            // A new decoration registers its cleanup observer only when the list's context is an
            // AppCompatActivity; otherwise only detach removes the entry.
            var headerDecoration = decorations[parent] ?: StickyHeaderDecoration(
                parent,
                position,
                text
            ).apply {
                (parent.context as? AppCompatActivity)?.lifecycle?.addObserver(object :
                    LifecycleObserver {

                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    fun dispose() =
                        decorations.remove(parent)
                })
            }

            decorations[parent] = headerDecoration

            headerDecoration = decorations[parent]!!

            // The old position is captured before it is overwritten so the row that loses the
            // header can be rebound and drop its offset.
            val prevPosition = headerDecoration.position
            val prevText = headerDecoration.text
            headerDecoration.position = position
            headerDecoration.text = text

            // This checks whether the decoration is already in the RecyclerView's own decoration
            // list, separate from the map.
            val isAttached = (0 until parent.itemDecorationCount).any {
                parent.getItemDecorationAt(it) == headerDecoration
            }

            // When the decoration is already attached and neither the position nor the text
            // changed, nothing is posted.
            if (isAttached && prevPosition == position && (text == prevText) && headerDecoration.recyclerView == parent) return headerDecoration

            // Notifying both rows makes RecyclerView rerun getItemOffsets for them. Both actions
            // are posted, so they run after the current layout or scroll work.
            if (!isAttached)
                parent.post { addDecoration(parent, headerDecoration) }
            else
                parent.post { notifyItemsChanged(parent, prevPosition, position) }

            return headerDecoration
        }

        /**
         * Returns the map entry only when its recyclerView is the same instance as the key,
         * otherwise null.
         */
        fun getDecoration(parent: RecyclerView): StickyHeaderDecoration? =
            decorations[parent].let { if (it?.recyclerView == parent) it else null }

        /**
         * Removes the entry and the decoration right away, then posts one more removal. Returns
         * null when no matching decoration is stored.
         */
        fun detach(parent: RecyclerView) =
            decorations[parent]?.run {
                if (recyclerView != parent) null else this
            }?.let {
                decorations.remove(parent)
                parent.removeItemDecoration(it)
                parent.post { removeDecoration(parent, it) }
            }

        private fun addDecoration(parent: RecyclerView, headerDecoration: StickyHeaderDecoration) = parent.addItemDecoration(headerDecoration)

        private fun removeDecoration(parent: RecyclerView, headerDecoration: StickyHeaderDecoration) = parent.removeItemDecoration(headerDecoration)

        /**
         * Throws if the RecyclerView has no adapter when the posted call runs.
         */
        private fun notifyItemsChanged(parent: RecyclerView, prevPosition: Int, position: Int) = parent.let {
            it.adapter!!.notifyItemChanged(prevPosition)
            it.adapter!!.notifyItemChanged(position)
        }
    }
}
