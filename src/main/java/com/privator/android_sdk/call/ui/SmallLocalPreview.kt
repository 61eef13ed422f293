/*
 * A small rounded preview of the local stream, inflated from a layout and kept square at a quarter
 * of the minimum decor size. It registers as a host event listener on attach and unregisters on
 * detach. Offset callbacks and configuration changes post resizing and margin updates, so they run
 * after the current layout pass. The fade is drawn before the layout's own drawing.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.setPadding
import com.privator.core_av.view.VideoStreamView
import com.calmevo.collaboration_suite_phone_ui.call.imageviews.CalmevoAvatarImageView
import fade.fadeAnimation
import app.listeners.HostEventListener
import listeners.ListenerRegistry
import res.R
import ui.getFragmentActivity
import ui.getMinDecorSize
import app.user.contacts.UserDetails
import app.ui.utils.ContextUtils
import kotlin.math.max

/**
 * Small rounded preview of the local stream.
 */
@SuppressLint("ViewConstructor")
internal class SmallLocalPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FadableConstraintLayout(context, attrs, defStyleAttr), ListenerRegistry, HostEventListener {

    private var streamVisible = true

    /**
     * The base 16dp margin that is added to the host offsets in applyEndMargin and
     * applyStartMargin.
     */
    private val marginPx = ContextUtils.dpToPx(context, 16f)
    var streamView: VideoStreamView
    var avatarView: CalmevoAvatarImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.small_local_preview, this, true)
        // The same 16dp value serves as both the elevation and the corner radius.
        val cornerRadius = ContextUtils.dpToPx(context, 16f).toFloat()

        // The `!!` makes construction throw if the inflated layout lacks either id.
        streamView = findViewById<VideoStreamView>(R.id.small_local_stream)!!
        avatarView = findViewById<CalmevoAvatarImageView>(R.id.small_local_user_image)!!
        // With clipping off, children may draw into the padding and outside the bounds.
        clipToPadding = false
        clipChildren = false
        val paddingPx = context.resources.getDimensionPixelSize(R.dimen.core_common_window_background_padding)
        setPadding(paddingPx)
        background = ContextCompat.getDrawable(context, R.drawable.floating_video_bg)
        ViewCompat.setElevation(this, cornerRadius)
        this.cornerRadius = cornerRadius
        streamView.cornerRadius = cornerRadius
        // While the view has no layout params yet, this returns without change; later callbacks
        // then apply the size.
        updateSize()
    }

    /**
     * The offset value is ignored. It only triggers a resize.
     */
    override fun onTopOffsetChanged(value: Int) {
        post { refreshSize() }
    }

    override fun onEndOffsetChanged(margin: Int) {
        post { applyEndMargin(margin) }
    }

    override fun onStartOffsetChanged(margin: Int) {
        post { applyStartMargin(margin) }
    }

    override fun onBottomOffsetChanged(value: Int) {
        post { refreshSize() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers only when the context resolves to a fragment activity; otherwise no host
        // callbacks arrive.
        context.getFragmentActivity()?.let { ListenerRegistry.register(it, this) }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        post { refreshSizeOnConfigChange() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters from the same host activity that was used for registration.
        context.getFragmentActivity()?.let { ListenerRegistry.unregister(it, this) }
        fadeAnimation = null
    }

    override fun onDraw(canvas: Canvas) {
        // The fade is drawn first, so anything drawn afterwards appears on top of it.
        drawFade(this, canvas)
        super.onDraw(canvas)
    }

    private fun refreshSize() {
        updateSize()
    }

    private fun applyEndMargin(marginEnd: Int) {
        updateSize()
        // max keeps the margin at least marginPx. With marginPx at 48, an offset of -100 gives
        // max(-52, 48) = 48, while an offset of 20 gives 68.
        val normalizedMarginEnd = max(marginEnd + marginPx, marginPx)
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Both the relative and the absolute margins are set, so LTR and RTL layouts agree.
            this.marginEnd = normalizedMarginEnd
            rightMargin = normalizedMarginEnd
            // Assigning the params back to the view requests a new layout pass.
            layoutParams = this
        }
    }

    private fun applyStartMargin(marginStart: Int) {
        updateSize()
        // Applies the same floor as the end margin, but for the start side.
        val normalizedMarginStart = max(marginStart + marginPx, marginPx)
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            this.marginStart = normalizedMarginStart
            leftMargin = normalizedMarginStart
            layoutParams = this
        }
    }

    private fun refreshSizeOnConfigChange() {
        updateSize()
    }

    fun updateSize() {
        if (layoutParams == null) return
        // A minimum decor size of 1080 gives a 270 by 270 preview.
        val newSize = context.getMinDecorSize() / 4
        layoutParams.height = newSize
        layoutParams.width = newSize
        // Needed because the params are changed in place rather than reassigned.
        requestLayout()
    }

    fun setUserBackground(userDetails: UserDetails) {
    }
}
