/*
 * Shows one featured stream, backed by either a publication or a subscriber, in a flexbox grid.
 * Its view holder renders the video and overlays user info, back and fullscreen buttons, and a
 * status label for paused or local users. A full bind sets the layout, name and controls and then
 * starts rendering, while payload binds apply small changes such as focus, mute, pause or pointer
 * events. Size and stream changes update the aspect ratio, which sets formFactorChanged;
 * refreshLayout then decides whether to refit the renderer and fade the item in.
 */
package app.streams

import android.os.Build
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import animations.hideView
import app.call.controls.bindFocusListeners
import app.call.controls.setAvatarDetails
import app.call.controls.setUserInfoVisibilityAnimated
import app.call.controls.setUserInfoVisible
import app.call.device.hasBeenResponding
import app.call.device.isMirrored
import app.call.device.isSameRatio
import app.call2.StreamUserState
import app.call2.isLocalUser
import app.call2.isStreamHidden
import app.streams.StreamSubscriberItem.StreamPayload
import app.streams.StreamSubscriberItem.StreamViewHolder
import app.video.view.ScaleType
import com.privator.android_sdk.activities.PrivatorBaseActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import call.CallRecordingState
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallUserInfoWidget
import app.modules.core.ModuleKind
import java.lang.ref.WeakReference
import publication.api.Publication
import resources.ResourceAttrs
import resources.ResourceIds
import resources.ResourceIntegers
import resources.ResourceStrings
import sdk.client.PrivatorSDK
import subscriber.Subscriber
import app.bridge.NotificationComponent
import app.ui.utils.ContextUtils
import app.pointer.PointerEvent
import app.user.contacts.UserDetails

/**
 * A grid item for the featured stream, with the view holder that renders it.
 */
internal class FeaturedStreamItem(
    subscriberParam: Subscriber?,
    val publisher: Publication?,
    userStreamParam: StreamUserState
) : StreamSubscriberItem(subscriberParam, userStreamParam) {

    /**
     * Told when the user info overlay becomes visible or hidden; the holder keeps it only through
     * a WeakReference.
     */
    interface VisibilityListener {
        fun show()
        fun hide()
    }

    override val type: Int = ResourceIds.featured_stream_item

    /**
     * Derived from the subscriber id's hash, then the publisher id's hash, and -1 when both are
     * null. So two items with no subscriber and no publisher share the id -1.
     */
    override var itemId: Long = subscriberParam?.id?.hashCode()?.toLong()
        ?: publisher?.id?.hashCode()?.toLong()
        ?: -1L
        set(value) {
            field = value
        }

    override val spanSize: Int = ResourceIntegers.featured_stream_span_size

    /**
     * The view model's state of the featured stream, [userStream].
     */
    val streamUserState: StreamUserState get() = userStream

    /**
     * Equality uses only itemId and userStream. type and spanSize are the same for every instance,
     * so hashCode still agrees with equals.
     */
    override fun equals(other: Any?): Boolean =
        other is FeaturedStreamItem && itemId == other.itemId && userStream == other.userStream

    /**
     * Combines the fields with the usual 31 multiplier, starting from the userStream hash.
     */
    override fun hashCode(): Int {
        var result = userStream.hashCode()
        result = 31 * result + type
        result = 31 * result + itemId.hashCode()
        result = 31 * result + spanSize
        return result
    }

    override fun createViewHolder(itemView: View): FeaturedViewHolder = FeaturedViewHolder(itemView)

    class FeaturedViewHolder(
        itemView: View
    ) : StreamViewHolder(itemView) {

        // Each of these views must exist in the item layout, or the `!!` throws while the holder
        // is being built.
        private val userInfo: CalmevoCallUserInfoWidget = itemView.findViewById(ResourceIds.user_info)!!

        val backButton: MaterialButton = itemView.findViewById(ResourceIds.calmevo_back_button)!!

        val fullscreenButton: MaterialButton = itemView.findViewById(ResourceIds.calmevo_fullscreen_action_button)!!

        // Held weakly, so the holder does not keep the listener alive.
        private var listener: WeakReference<VisibilityListener>? = null

        // Set by updateAspectRatio and passed to every refreshLayout call, so a ratio change lets
        // the renderer refit.
        private var formFactorChanged = false

        // Looked up on every access because the status label is added and removed at runtime.
        private val userStreamStatusView: MaterialTextView?
            get() = itemView.findViewById(ResourceIds.call_user_status)

        // Inserts a full-size status label at index childCount - 2, so the last two children stay
        // drawn above it. With 5 children, it goes in at index 3.
        private fun createUserStatusWidget(): MaterialTextView {
            val userStatus = MaterialTextView(itemView.context, null, ResourceAttrs.callUserStatusStyle)
            userStatus.id = ResourceIds.call_user_status
            val itemGroup = itemView as ViewGroup
            itemGroup.addView(
                userStatus,
                itemGroup.childCount - 2,
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
            )
            return userStatus
        }

        // Full-size flexbox params that neither grow nor use a basis percentage, so the item fills
        // its span in the grid.
        private fun createFlexLayoutParams(): ViewGroup.LayoutParams = FlexboxLayoutManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            flexGrow = 0f
            alignSelf = 4
            flexShrink = 1.0f
            flexBasisPercent = -1.0f
        }

        // Ignored until the stream is ready. After that, it updates the ratio, refits on a change
        // and refreshes the avatar.
        override fun onSizeChanged(w: Int, h: Int, oldw: Int) {
            if (!isStreamReady) return
            updateAspectRatio(w, h)
            refreshLayout(formFactorChanged)
            updateAvatar()
        }

        // An unchanged item with no payloads only refreshes from the subscriber. A new item with
        // no payloads resets, then does a full bind. Any payloads are applied one by one on top of
        // the current binding.
        override fun bindWithPayloads(item: StreamSubscriberItem, payloads: List<Any>) {
            // rebind all
            if (subscriberItem == item && payloads.isEmpty()) {
                // Returns early so the full bind below does not restart rendering for the same
                // item.
                updateFromSubscriber()
                return
            }
            // user stream is updated
            if (payloads.isEmpty() && subscriberItem != item) reset()
            // update user stream item reference
            assignItem(item)

            if (payloads.isNotEmpty()) {
                // Iterates over a copy of the payload list.
                payloads.toList().forEach {
                    when (it) {
                        is StreamPayload.ShowStreamPayload -> onFocusChanged(true, item)
                        is StreamPayload.HideStreamPayload -> onFocusChanged(false, item)
                        is StreamPayload.ResumePayload -> bindControls(item as FeaturedStreamItem)
                        is StreamPayload.HideAvatarPayload -> when (item.userStream.stream.isStreamHidden) {
                            // When the stream is visible, the overlay is animated away. When the
                            // stream is hidden, the overlay stays, because it stands in for the
                            // video.
                            false -> userInfo.setUserInfoVisibilityAnimated(false)
                            else -> Unit
                        }
                        is StreamPayload.ClearAnimationPayload -> when (item.userStream.stream.isStreamHidden) {
                            false -> hideAvatar(it.duration)
                            else -> Unit
                        }
                        is StreamPayload.ResetStreamPayload -> animateAvatar(it.duration)
                        is StreamPayload.MuteStreamPayload -> when (item.userStream.stream.isStreamHidden) {
                            false -> {
                                // For a visible stream, the avatar goes at once and the layout is
                                // forced to refit. For a hidden stream, the avatar is animated in
                                // with no delay.
                                hideAvatar(0L)
                                refreshLayout(formFactorChanged, force = true)
                            }
                            else -> animateAvatar(0L)
                        }
                        is StreamPayload.UnmuteStreamPayload -> updateCallStatus(item as FeaturedStreamItem)
                        is StreamPayload.PauseStreamPayload -> {
                            // Stops the video and hides the wrapper; the next full bind starts
                            // rendering again.
                            videoStreamView.clearRenderer()
                            itemWrapper.hideView(null)
                        }
                        is StreamPayload.ShowAvatarPayload -> showAvatar()
                        is StreamPayload.PointerPayload -> onPointer(it.pointerEvent)
                        is StreamPayload.PointerRequestPayload -> onPointerRequest(it.pointerEvent, it.requesterDetails)
                        is StreamPayload.RefreshPayload -> {
                            // Only ever shows the back button. NoOpPayload is the payload that
                            // hides it again.
                            when (item.userStream.isHold()) {
                                true -> backButton.visibility = View.VISIBLE
                                else -> Unit
                            }
                        }
                        is StreamPayload.NoOpPayload -> backButton.visibility = View.GONE
                    }
                }
                // Payload binds end here and never reach the full bind below.
                return
            }

            itemWrapper.pivotViewId = userInfo.id
            // Holders are reused, so a status label left over from the previous item is removed
            // before the new item is bound.
            itemView.findViewById<MaterialTextView>(ResourceIds.call_user_status)?.run {
                (itemView as ViewGroup).removeView(this)
            }
            // Sets fresh flexbox params on every full bind.
            view.layoutParams = createFlexLayoutParams()
            val streamItem = (item as FeaturedStreamItem)
            bindUserName(item)
            onBindItem(streamItem)
            bindControls(streamItem)
            avatarView.setAvatarDetails(streamItem.userStream.userDetails, false)
            // Each source that is present is started; the publisher is bound before the
            // subscriber.
            if (streamItem.publisher != null) bindPublisher(streamItem)
            if (streamItem.subscriber != null) bindSubscriber(streamItem)
        }

        // A publisher item gets the fixed publisher name string. Any other item gets the name
        // resolved from its user details.
        private fun bindUserName(item: StreamSubscriberItem) {
            when ((item as FeaturedStreamItem).publisher != null) {
                true -> userInfo.text = view.context.resources.getString(ResourceStrings.publisher_display_name)
                else -> userInfo.text = requesterSettings.resolveDisplayName(
                    item.userStream.userDetails,
                    NotificationComponent(ModuleKind.CallKind, false)
                )
            }
        }

        /**
         * Renders the subscribed stream of [item]
         */
        private fun bindSubscriber(item: FeaturedStreamItem) = bindVideo(item)

        /**
         * Fades the laid out stream in
         */
        private fun startAnimation() = fadeInSafe()

        // Sets the status and mirroring first. It then clears the old frame before it renders the
        // publication's stream, when one exists.
        private fun bindPublisher(item: FeaturedStreamItem) {
            updateCallStatus(item)
            videoStreamView.setMirror(item.publisher?.capturer?.video.isMirrored())
            videoStreamView.clearRenderer()
            item.publisher?.stream?.let { videoStreamView.startRendering(it) }
        }

        // Installs the touch handler and scale type. The focus listener moves focus to the
        // fullscreen button only when the video gains focus, the activity reports enabled, and the
        // overlay is fully opaque.
        override fun onBindItem(streamSubscriberItem: StreamSubscriberItem) {
            super.onBindItem(streamSubscriberItem)
            videoStreamView.setOnTouchListener(rendererHelper)
            updateScaleType(streamSubscriberItem)
            videoStreamView.setOnFocusChangeListener {
                    _, hasFocus ->
                when {
                    !hasFocus -> return@setOnFocusChangeListener
                    !PrivatorBaseActivity.isEnabled() -> return@setOnFocusChangeListener
                    userInfo.alpha != 1f -> return@setOnFocusChangeListener
                    else -> userInfo.fullscreenActionButton?.requestFocus()
                }
            }
        }

        // When the video holds focus and focus is gained, the overlay is shown at full alpha and
        // the fullscreen button takes focus. Any other case only refreshes the call status.
        override fun onFocusChanged(hasFocus: Boolean, streamSubscriberItem: StreamSubscriberItem) {
            if (streamSubscriberItem !is FeaturedStreamItem) return

            when {
                videoStreamView.hasFocus() && hasFocus -> {
                    userInfo.resetFullscreenButton()
                    userInfo.fullscreenActionButton?.isFocusable = true
                    userInfo.setAlpha(1f)
                    listener?.get()?.show()
                    userInfo.fullscreenActionButton?.requestFocus()
                }
                else -> updateCallStatus(streamSubscriberItem)
            }

            // The video stays focusable only while the item is unfocused, so focus can move on to
            // the overlay buttons.
            videoStreamView.isFocusable = !hasFocus
            super.onFocusChanged(hasFocus, streamSubscriberItem)
            // Controls are rebound after the base class has handled focus, so their visibility and
            // focus links match the new state.
            bindControls(streamSubscriberItem as FeaturedStreamItem)
        }

        /**
         * Takes [item] as the bound item
         */
        private fun assignItem(item: StreamSubscriberItem) {
            subscriberItem = item
        }

        /**
         * Hides the pointer of [pointerEvent]
         */
        private fun onPointer(pointerEvent: PointerEvent) = hidePointer(pointerEvent)

        /**
         * Shows the pointer of [pointerEvent], requested by [requesterDetails]
         */
        private fun onPointerRequest(pointerEvent: PointerEvent, requesterDetails: UserDetails) =
            showPointer(pointerEvent, requesterDetails)

        fun setListener(listener: VisibilityListener) {
            this.listener = WeakReference(listener)
        }

        // Uses the rendered frame size rather than the view size to decide whether the form factor
        // changed.
        override fun onStreamChanged(streamSubscriberItem: StreamSubscriberItem) {
            updateCallStatus(streamSubscriberItem as FeaturedStreamItem)
            val width = videoStreamView.frameWidth
            val height = videoStreamView.frameHeight
            updateAspectRatio(width, height)
            refreshLayout(formFactorChanged)
            updateAvatar()
        }

        override fun onStreamAttached(streamSubscriberItem: StreamSubscriberItem) {
            // Posted so the forced refit runs after the attached stream's pending layout pass.
            videoStreamView.post { refreshLayout(formFactorChanged, force = true) }
            updateCallStatus(streamSubscriberItem as FeaturedStreamItem)
        }

        override fun updateFromSubscriber() {
            super.updateFromSubscriber()
            // This bare cast only checks the type and throws if the bound item is not a
            // FeaturedStreamItem.
            subscriberItem as FeaturedStreamItem
            bindUserName(subscriberItem!!)
        }

        // Detaches the listeners and the pending avatar callback, then leaves the overlay
        // invisible for the next bind.
        override fun unbind(item: StreamSubscriberItem) {
            if (item !is FeaturedStreamItem) return
            videoStreamView.setOnTouchListener(null)
            itemWrapper.removeCallbacks(avatarRunnable)
            videoStreamView.onFocusChangeListener = null
            userInfo.resetFullscreenButton()
            userInfo.alpha = 0f
            userInfo.visibility = View.INVISIBLE
        }

        // Gives the renderer the current frame size and drops any zoom.
        private fun updateFrameSize() {
            rendererHelper.setFrame(videoStreamView.frameWidth, videoStreamView.frameHeight)
            rendererHelper.resetZoom()
        }

        // The flag is true only when the new ratio differs from the old one. Going from 1280x720
        // to 720x1280 sets it; going from 1280x720 to 640x360 does not.
        private fun updateAspectRatio(w: Int, h: Int) {
            val rational = Rational(w, h)
            formFactorChanged = aspectRatio.isSameRatio(rational).not()
            aspectRatio = rational
        }

        // A paused remote user and any local user get a status label and no fullscreen button. An
        // active remote user loses the label and gets the fullscreen button back.
        private fun updateCallStatus(item: FeaturedStreamItem) {
            // Removed first because postStatusPadding may add the listener again; this avoids
            // registering it twice.
            avatarView.removeOnLayoutChangeListener(layoutListener)
            val isPaused = item.userStream.isPaused
            val isLocal = isLocalUser(item.userStream)
            var callStatusView = userStreamStatusView
            when {
                isPaused && isLocal.not() -> {
                    if (callStatusView == null) callStatusView = createUserStatusWidget()
                    postStatusPadding(item, callStatusView)
                    callStatusView.text = callStatusView.context.resources.getString(ResourceStrings.call_status_paused)
                    userInfo.fullscreenActionButton?.visibility = View.GONE
                }
                isLocal -> {
                    if (callStatusView == null) callStatusView = createUserStatusWidget()
                    postStatusPadding(item, callStatusView)
                    callStatusView.text = callStatusView.context.resources.getString(ResourceStrings.call_status_local_user)
                    userInfo.fullscreenActionButton?.visibility = View.GONE
                }
                !isPaused && !isLocal -> {
                    callStatusView?.run { (parent as ViewGroup).removeView(this) }
                    userInfo.fullscreenActionButton?.visibility = View.VISIBLE
                }
            }
            // Raises the label, then the user info, so the overlay is drawn above the label.
            callStatusView?.run {
                bringToFront()
                userInfo.bringToFront()
                backButton.visibility = View.VISIBLE
            }
        }

        // Keeps the status text below the avatar once the layout has been measured
        private fun postStatusPadding(item: FeaturedStreamItem, callStatusView: MaterialTextView) {
            // Posted so the avatar height is already measured. The top padding is the avatar
            // height plus 56 dp in pixels, or 0 while animating, and the layout listener keeps it
            // current after that.
            itemView.post {
                val top = when (isAnimating) {
                    false -> {
                        val padding = avatarView.height + ContextUtils.dpToPx(callStatusView.context, 56f)
                        avatarView.addOnLayoutChangeListener(layoutListener)
                        padding
                    }
                    else -> 0
                }
                callStatusView.setPadding(0, top, 0, 0)
            }
        }

        // Does nothing without a call activity or a bound item. In picture-in-picture it fits the
        // renderer. A camera stream with a changed ratio or force auto-fills the frame. With no
        // change and no force it returns. A screenshare with a change or force resets the frame
        // size. Every path that gets past its ready check fades in.
        private fun refreshLayout(hasChangedFormFactor: Boolean, force: Boolean? = false) {
            when {
                PrivatorCallActivity.instance == null -> return
                subscriberItem == null -> return
            }
            val isScreenshare = subscriberItem?.userStream?.stream?.screenshare == true
            // Example: for a camera stream with hasChangedFormFactor false and force true, the
            // second branch auto-fills and then fades in.
            when {
                PrivatorCallActivity.instance?.isInPip == true -> {
                    val screenSize = ContextUtils.getRealDisplaySize(itemView.context)
                    // the activity window covers the whole display
                    if (PrivatorCallActivity.instance!!.window.decorView.width == screenSize.x &&
                        PrivatorCallActivity.instance!!.window.decorView.height == screenSize.y
                    ) {
                        // The window fills the display while the activity reports
                        // picture-in-picture. The avatar is hidden, the frame is reset, and a mute
                        // payload is replayed after layout.
                        hideAvatar(0L)
                        updateFrameSize()
                        videoStreamView.post {
                            if (subscriberItem == null) return@post
                            val item = subscriberItem!!
                            bindWithPayloads(item, listOf(StreamPayload.MuteStreamPayload()))
                        }
                        return
                    }
                    // An empty callback is passed because the fit needs no follow-up step.
                    rendererHelper.animateToFit(animationDuration, onAnimationEnd = {})
                    if (!isStreamReady) return
                }
                isScreenshare.not() && (hasChangedFormFactor || force == true) -> {
                    rendererHelper.setFrameAutoFill(
                        videoStreamView.frameWidth,
                        videoStreamView.frameHeight
                    )
                    if (!isStreamReady) return
                }
                hasChangedFormFactor.not() && force != true -> return
                else -> {
                    updateFrameSize()
                    if (!isStreamReady) return
                }
            }
            startAnimation()
        }

        // Reapplies the same padding as postStatusPadding whenever the avatar is laid out again,
        // and uses 0 while animating.
        private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            userStreamStatusView?.let {
                it.setPadding(
                    0,
                    if (isAnimating.not()) avatarView.height + ContextUtils.dpToPx(it.context, 56f) else 0,
                    0,
                    0
                )
            }
        }

        // Recomputes the overlay on every call: top inset, fullscreen and back button visibility,
        // the picture-in-picture state, and D-pad focus links.
        private fun bindControls(
            item: FeaturedStreamItem
        ) {
            val ctx = userInfo.context
            // The picture-in-picture mode is only queried on API 26 and above; older devices count
            // as not in picture-in-picture.
            val isInPip = when (Build.VERSION.SDK_INT >= 26) {
                true -> (ContextUtils.getActivity(ctx) as AppCompatActivity?)?.isInPictureInPictureMode ?: false
                else -> false
            }
            val isHidden = item.userStream.stream.isStreamHidden
            val isStrictlyHidden = isHidden || videoStreamView.visibility != View.VISIBLE
            val isLocal = isLocalUser(item.userStream)
            userInfo.setTopPadding(0)
            // System-aware hints apply only to a held remote stream with a zero top inset. In
            // every other case, the inset itself is used as top padding.
            userInfo.considerSystemAwareHints =
                item.userStream.isHold() && item.userStream.topInset == 0 && !isLocal
            if (!userInfo.considerSystemAwareHints) userInfo.setTopPadding(item.userStream.topInset)
            userInfo.fullscreenActionButton?.visibility =
                if (!isLocal && !item.userStream.isPaused) View.VISIBLE else View.GONE
            userInfo.bindFocusListeners(item) {}
            userInfo.resetFullscreenButton()
            // True only when the current call's recording state is STARTED; with no call module or
            // no call, it is false.
            val callStatus = PrivatorSDK.instance.callModule?.currentCall?.recordingState == CallRecordingState.STARTED

            // hasPeers is false when there is no ongoing call or no participant has responded.
            val hasPeers = PrivatorSDK.instance.callModule?.currentCall?.ongoingCall?.participants?.getAllParticipants()?.any { it.hasBeenResponding() } ?: false
            // The back button appears only for a held, recording, remote stream while recording
            // has not started and at least one participant has responded.
            userInfo.backButton?.visibility = if (item.userStream.isHold() && item.userStream.isRecording()) {
                if (!callStatus && !isLocal && hasPeers) View.VISIBLE else View.GONE
            } else View.GONE

            // In picture-in-picture the overlay is hidden and the listener is told, and focus
            // wiring is skipped.
            if (isInPip) {
                userInfo.alpha = 0f
                userInfo.visibility = View.INVISIBLE
                listener?.get()?.hide()
                return
            }

            userInfo.bringToFront()
            when {
                // When nothing is animating and the video is hidden or not visible, the overlay is
                // shown at once at full alpha.
                !isAnimating && isStrictlyHidden -> {
                    userInfo.visibility = View.VISIBLE
                    userInfo.alpha = 1f
                    listener?.get()?.show()
                }
                else -> {
                    // At 0.99, the onBindItem focus handler, which needs alpha of exactly 1, does
                    // not forward focus while the overlay animates in.
                    userInfo.alpha = 0.99f
                    userInfo.setUserInfoVisible(true) { isVisible ->
                        when (isVisible) {
                            true -> listener?.get()?.show()
                            else -> listener?.get()?.hide()
                        }
                    }
                }
            }

            // Links D-pad focus: left from fullscreen reaches back, right from back reaches
            // fullscreen, up and down lead to the wrapper, and the video points to both buttons.
            userInfo.fullscreenActionButton?.apply {
                isFocusable = true
                tag = userInfo.context.resources.getString(ResourceStrings.focus_tag)
                setNextFocusLeftId(backButton.id)
                setNextFocusUpId(itemWrapper.id)
                setNextFocusDownId(itemWrapper.id)
                videoStreamView.nextFocusRightId = id
            }
            userInfo.backButton?.apply {
                tag = userInfo.context.resources.getString(ResourceStrings.focus_tag)
                setNextFocusRightId(fullscreenButton.id)
                setNextFocusUpId(itemWrapper.id)
                setNextFocusDownId(itemWrapper.id)
                videoStreamView.nextFocusLeftId = id
            }
        }

        // A screenshare, or a BALANCED scale type, becomes FIT; any other scale type is kept. The
        // view is updated only when the type changes.
        private fun updateScaleType(item: StreamSubscriberItem) {
            val targetScaleType = when (item.userStream.stream.screenshare || videoStreamView.currentScaleType == ScaleType.BALANCED) {
                true -> ScaleType.FIT
                else -> videoStreamView.currentScaleType
            }
            if (targetScaleType != videoStreamView.currentScaleType) videoStreamView.setScaleType(targetScaleType)
        }
    }
}
