/*
 * A RecyclerView for thumbnails that keeps its height at a quarter of the decor's minimum size and
 * keeps its side margins in step with host events. While attached to a window, it is registered in
 * ListenerRegistry for its fragment activity. Each callback posts its work to the view's queue, so
 * the work runs after the current pass, and every posted step recomputes the height. The margin
 * callbacks also set the start or end margin to the reported value plus a 16 dp edge padding, and
 * never below that padding.
 */
package com.privator.android_sdk.call.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.listeners.HostEventListener
import listeners.ListenerRegistry
import ui.findFragmentActivity
import ui.getMinDecorSize
import app.ui.utils.ContextUtils
import kotlin.math.max

/**
 * Recycler view used to display thumbnails.
 */
class ThumbnailsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), HostEventListener {

    private val edgePadding = ContextUtils.dpToPx(context, 16f)

    init {
        // If no layout params are set yet, updateHeight returns without any change; later
        // callbacks apply the height.
        updateHeight()
    }

    override fun onHeightChanged(height: Int) {
        post { refreshHeight() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.findFragmentActivity()?.let {
            // Registration lasts only while the view is attached; onDetachedFromWindow unregisters
            // it from the same activity.
            ListenerRegistry.register(it, this)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        post { refreshHeightOnConfigChange() }
    }

    override fun onEndMarginChanged(ltrEndMargin: Int) {
        post { applyEndMargin(ltrEndMargin) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.findFragmentActivity()?.let {
            ListenerRegistry.unregister(it, this)
        }
    }

    override fun onStartMarginChanged(ltrStartMargin: Int) {
        post { applyStartMargin(ltrStartMargin) }
    }

    override fun onScrollChanged(offset: Int) {
        post { refreshHeightOnScroll() }
    }

    private fun refreshHeight() {
        updateHeight()
    }

    private fun refreshHeightOnScroll() {
        updateHeight()
    }

    private fun applyEndMargin(ltrEndMargin: Int) {
        updateHeight()
        // Example: with a 48 px edgePadding, an ltrEndMargin of 24 gives 72, and an ltrEndMargin
        // of -10 gives 48.
        val endMargin = max(ltrEndMargin + edgePadding, edgePadding)
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginEnd = endMargin
            rightMargin = endMargin
        }.also {
            // Assigning layoutParams back is what makes the view apply the changed margins.
            layoutParams = it
        }
        requestLayout()
    }

    private fun applyStartMargin(ltrStartMargin: Int) {
        updateHeight()
        val startMargin = max(ltrStartMargin + edgePadding, edgePadding)
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = startMargin
            leftMargin = startMargin
        }.also {
            layoutParams = it
        }
    }

    private fun refreshHeightOnConfigChange() {
        updateHeight()
    }

    /**
     * Update height
     */
    fun updateHeight() {
        if (layoutParams == null) return

        layoutParams.apply {
            // Example: a minimum decor size of 1080 gives a height of 270 px.
            height = context.getMinDecorSize() / 4
        }.run {
            requestLayout()
        }
    }

}
