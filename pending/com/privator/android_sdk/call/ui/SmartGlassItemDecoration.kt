/*
 * Lays out a horizontal list of buttons for a smart-glasses display so that items can be centered
 * on screen. On each getItemOffsets call the decoration first binds itself to the parent
 * RecyclerView, then restyles the item's current view and sets its offsets. With more than two
 * items, the first and last items get extra side offsets so that they can reach the middle of the
 * screen; with two or fewer, each item gets an equal share of the display width. When tilt control
 * is on, binding also creates a rotation sensor tied to the activity's lifecycle, and its readings
 * scroll the list sideways through TiltScroller.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calmevo.collaboration_suite_phone_ui.buttons.CalmevoActionButton
import com.calmevo.collaboration_suite_phone_ui.call.buttons.CalmevoAudioRouteActionButton
import app.call.controls.DeviceRotationSensor
import ui.findFragmentActivity
import app.ui.utils.ContextUtils
import app.ui.utils.EditorStyles

/**
 * An item decoration that styles RecyclerView items for smart glasses.
 *
 * @param useTiltController Whether the items are scrolled by tilting the device.
 */
@SuppressLint("NewApi")
class SmartGlassItemDecoration(private val useTiltController: Boolean) : RecyclerView.ItemDecoration() {

    /**
     * Set by attachRecyclerView from getItemOffsets; the lazy values below dereference it, so they
     * must not be read before the first getItemOffsets call.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Computed once from the real display size, for example 1280 px wide gives 640.
     */
    private val halfScreenWidth: Int by lazy {
        ContextUtils.getRealDisplaySize(recyclerView!!.context).x / 2
    }

    private val spacing: Int by lazy { ContextUtils.dpToPx(recyclerView!!.context, 16f) }

    /**
     * Only read by attachRecyclerView when useTiltController is set; being lazy, it creates one
     * sensor and one lifecycle observer even if a different RecyclerView is attached later.
     */
    private val tiltController by lazy {
        val context = recyclerView!!.context
        // TiltScroller's init reads recyclerView, which attachRecyclerView has already assigned by
        // this point.
        val tiltScroller = TiltScroller(this)
        val rotationSensor = DeviceRotationSensor(context, tiltScroller)
        val activity = recyclerView!!.context.findFragmentActivity()!!
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                // The sensor only delivers readings between ON_RESUME and ON_PAUSE of the host
                // activity.
                rotationSensor.register()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                rotationSensor.unregister()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                activity.lifecycle.removeObserver(this)
            }
        })
        rotationSensor
    }

    override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
        // Rebinds when the decoration is used by another RecyclerView, but the lazy sizes keep the
        // values computed for the first one.
        if (recyclerView == null || recyclerView != parent) attachRecyclerView(parent)
        if (recyclerView?.layoutManager !is LinearLayoutManager) return

        val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return
        // Positions whose view is not laid out yet get no offsets on this pass.
        val view = layoutManager.findViewByPosition(position) ?: return

        styleItemView(view)
        applyItemOffsets(outRect, position)
    }

    private fun applyItemOffsets(outRect: Rect, position: Int) {
        if (hasEnoughItems()) {
            // Example: with halfScreenWidth 640 and a first item 200 px wide, the left offset is
            // 540, so that item can scroll to the screen's middle; the last item gets the same
            // treatment on its right.
            if (position == 0) outRect.left = halfScreenWidth - (recyclerView!!.layoutManager!!.findViewByPosition(0)!!.width / 2)
            else if (position == recyclerView!!.adapter!!.itemCount - 1) outRect.right = halfScreenWidth - (recyclerView!!.layoutManager!!.findViewByPosition(recyclerView!!.adapter!!.itemCount - 1)!!.width / 2)
        }
        outRect.bottom = spacing / 2
        outRect.top = spacing
    }

    private fun styleItemView(view: View) {
        if (recyclerView == null || recyclerView!!.adapter == null) return

        view.layoutParams.apply {
            // Example: two items on a 1080 px display get 540 px each; with more than two items,
            // each item wraps its content and the list scrolls.
            width = if (hasEnoughItems()) ViewGroup.LayoutParams.WRAP_CONTENT else ContextUtils.getRealDisplaySize(recyclerView!!.context).x / recyclerView!!.adapter!!.itemCount
        }
        EditorStyles.applyTopSpacing(view, spacing)
        EditorStyles.applyStartSpacing(view, spacing)
        EditorStyles.applyEndSpacing(view, spacing)

        (view as? CalmevoActionButton)?.apply {
            setOrientation(LinearLayout.HORIZONTAL)
            label!!.isClickable = false
        } ?: (view as? CalmevoAudioRouteActionButton)?.apply {
            setOrientation(LinearLayout.HORIZONTAL)
            label!!.isClickable = false
        }
    }

    private fun attachRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Reading the lazy property is what creates the sensor and registers its observer.
        if (useTiltController) tiltController
    }

    private fun hasEnoughItems() = (recyclerView?.adapter?.itemCount ?: 0) > 2

    private class TiltScroller(private val decoration: SmartGlassItemDecoration) : DeviceRotationSensor.RotationListener {

        private val scrollScale: Float

        init {
            val activity = decoration.recyclerView!!.context.findFragmentActivity()!!
            val displayMetrics = activity.resources.displayMetrics
            // Example: densityDpi 320 gives scrollScale 64, so an xAngle of 0.5 scrolls by 32 px.
            scrollScale = displayMetrics.densityDpi.toFloat() / 5
        }

        override fun onRotationChanged(xAngle: Float, yAngle: Float) {
            // Only xAngle is used, so tilting scrolls horizontally and yAngle has no effect.
            decoration.recyclerView!!.scrollBy((xAngle * scrollScale).toInt(), 0)
        }
    }
}
