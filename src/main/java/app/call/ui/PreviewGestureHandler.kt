/*
 * Turns touches on stream list items into gestures. onTouch stores the touched item and view
 * weakly, then feeds the event to one GestureDetector, whose listener reads those references. A
 * double tap moves the small local preview to the bottom-right corner; when the corner listener
 * reports deselection, the tapped item's stream is bound full screen. A confirmed single tap hides
 * the avatar, adds the item's stream to the streams manager and reports the tap. onBind attaches
 * the hook only to stream view holders.
 */
package app.call.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.streams.StreamSubscriberItem
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.core_av.view.VideoStreamView
import com.calmevo.collaboration_suite_phone_ui.call.imageviews.CalmevoAvatarImageView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.TouchEventHook
import java.lang.ref.WeakReference
import resources.R
import ui.Corner
import ui.CornerListener
import ui.moveToCorner
import ui.setTouchable

internal class PreviewGestureHandler(presenter: CallStreamsPresenter) : TouchEventHook<StreamSubscriberItem>() {

    private class PreviewGestureListener(
        private val handler: PreviewGestureHandler,
        private val presenter: CallStreamsPresenter
    ) : GestureDetector.SimpleOnGestureListener() {

        /**
         * Binds with null state, so nothing from a previous render is carried over.
         */
        class CornerMoveListener(
            private val presenter: CallStreamsPresenter,
            private val item: StreamSubscriberItem,
            private val view: VideoStreamView
        ) : CornerListener {
            override fun onCornerSelected(fromCorner: Corner) {}

            override fun onCornerDeselected(corner: Corner) {
                with(item) {
                    presenter.bindFullScreenPreview(
                        userStream,
                        null,
                        view
                    )
                }
            }
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Item and view are held weakly. If either is gone or the view lacks the stream
            // video, the tap is still consumed.
            val item = handler.itemRef?.get() ?: return true
            val itemView = handler.viewRef?.get()
            val dragView = itemView?.findViewById<VideoStreamView?>(R.id.stream_view) ?: return true
            // The coordinator layout and the top and bottom anchors bound the corner move.
            val rootView = getRootView(presenter)!!
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)!!.moveToCorner(
                Corner.BOTTOM_RIGHT,
                rootView.findViewById<android.view.ViewGroup>(R.id.coordinator_layout)!!,
                rootView.findViewById(R.id.top_anchor),
                rootView.findViewById(R.id.bottom_anchor),
                animated = true,
                listener = CornerMoveListener(presenter, item, dragView)
            )
            return true
        }

        /**
         * The avatar and stream change need a live item, but the tap is reported to the handler
         * either way.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            handler.itemRef?.get()?.let { item ->
                getRootView(presenter)!!.findViewById<CalmevoAvatarImageView>(R.id.avatar)!!.visibility = View.GONE
                getStreamsManager(presenter).addUserStream(item.userStream)
            }
            getCallHandler(presenter)?.onTap()
            return true
        }
    }

    /**
     * Built at construction, so the root view must already exist when the handler is created.
     */
    private val gestureDetector =
        GestureDetector(getRootView(presenter)!!.context, PreviewGestureListener(this, presenter))
    /**
     * Overwritten on every touch, so a gesture always acts on the most recently touched item.
     */
    private var itemRef: WeakReference<StreamSubscriberItem>? = null
    private var viewRef: WeakReference<View>? = null

    /**
     * Non-stream holders get null, which leaves them without this hook.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        var result: View? = null
        if (viewHolder is StreamSubscriberItem.StreamViewHolder) {
            result = viewHolder.itemWrapper
            result.setTouchable(true)
        }
        return result
    }

    override fun onTouch(v: View, event: MotionEvent, position: Int, fastAdapter: FastAdapter<StreamSubscriberItem>, item: StreamSubscriberItem): Boolean {
        itemRef = WeakReference(item)
        viewRef = WeakReference(v)
        // The detector's result decides whether the touch is consumed.
        return gestureDetector.onTouchEvent(event)
    }
}
