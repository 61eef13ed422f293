/*
 * Defines a list item that shows one call participant's video stream, or that participant's
 * avatar, in a FastAdapter grid, with item identity taken from the subscriber's id. Binding enters
 * through bindView and then bindWithPayloads. A list with no payloads triggers a full rebind,
 * which sets the avatar, installs a frame observer and visibility state in onBindItem, and starts
 * rendering in bindVideo. A non-empty list applies only the matching payload updates. When a
 * stream is first shown, the first-frame callback and a 750 ms timer race each other. Whichever
 * wins decides whether the video appears at once or through a delayed fade sequence. All wrapper
 * fades go through fadeInSafe and fadeOutSafe, which queue a fade that is requested while the
 * opposite fade is still running. reset cancels pending timers and callbacks before the holder is
 * reused.
 */
package app.streams

import android.graphics.Matrix
import android.os.CountDownTimer
import android.util.Rational
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import call2.CallType
import app.call.CallModuleImpl
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.core_av.view.VideoStreamView
import com.calmevo.collaboration_suite_phone_ui.call.imageviews.CalmevoAvatarImageView
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails
import app.call.controls.MatrixAnimation
import app.call.controls.clearPointerViews
import app.call.controls.hidePointerView
import app.call.controls.pointerViews
import app.call.controls.setAvatarDetails
import app.call.controls.showPointerView
import fade.Fadable.AnimationRunner
import fading.ViewAnimations
import app.pointer.PointerEvent
import resources.DimenIds
import resources.ResourceIds
import resources.ResourceIntegers
import sdk.client.PrivatorSDK as SdkClient
import subscriber.Subscriber
import app.support.DelayedRunner
import app.texture.TextureRendererCache
import app.texture.TransformListener
import timers.tag
import ui.ViewUtils
import ui.getMinDecorSize
import app.call2.StreamUserState
import app.call2.isStreamHidden
import userstream.setCurrentVideoRational
import app.ui.utils.ContextUtils
import app.video.view.ScaleType
import app.video.view.ViewObserver
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import fade.fadeIn
import fade.fadeOut

/**
 * General stream subscriber item
 */
internal open class StreamSubscriberItem(val subscriber: Subscriber?, var userStream: StreamUserState) :
    AbstractItem<StreamSubscriberItem.StreamViewHolder>() {

    /**
     * Derived from the subscriber id's hash code, so an id hashing to -5 gives -5L. It falls back
     * to 0L when the subscriber or its id is null, which means all such items share identifier 0
     * and compare equal.
     */
    protected open var itemId: Long = subscriber?.id?.hashCode()?.toLong() ?: 0L

    override val type: Int = ResourceIds.stream_view

    protected open val spanSize: Int = ResourceIntegers.stream_item

    /**
     * Backed by itemId, so assigning an identifier also changes equals and hashCode for this item.
     */
    override var identifier: Long
        get() = itemId
        set(identifier) {
            itemId = identifier
        }

    /**
     * Returns spanSize, so a subclass that overrides spanSize also changes the layout resource
     * this item inflates.
     */
    override val layoutRes: Int get() = spanSize

    /**
     * Equality depends only on identifier. bindWithPayloads relies on this to tell a rebind of the
     * same item from a different item.
     */
    override fun equals(other: Any?): Boolean = other is StreamSubscriberItem && identifier == other.identifier

    /**
     * Hashes the same identifier used by equals, which keeps the two consistent.
     */
    override fun hashCode(): Int {
        return identifier.hashCode()
    }

    /**
     * Delegates to createViewHolder so that subclasses can supply their own holder without
     * overriding the adapter hook.
     */
    override fun getViewHolder(v: View): StreamViewHolder = createViewHolder(v)

    /**
     * The view holder of this item's [itemView]; featured items make their own.
     */
    open fun createViewHolder(itemView: View): StreamViewHolder = StreamViewHolder(itemView)

    /**
     * Update messages delivered through bindWithPayloads. This class's bindWithPayloads branches
     * only on Show, Hide, ResetStream, ClearAnimation, PointerRequest, Pointer and ShowAvatar, and
     * any other type passes through it with no effect.
     */
    sealed class StreamPayload {
        class PauseStreamPayload : StreamPayload()
        class ResumePayload : StreamPayload()
        class ShowStreamPayload : StreamPayload()
        class HideStreamPayload : StreamPayload()
        class ShowAvatarPayload : StreamPayload()
        class HideAvatarPayload(val duration: Long? = null) : StreamPayload()
        class ResetStreamPayload(val duration: Long? = null) : StreamPayload()
        class ClearAnimationPayload(val duration: Long? = null) : StreamPayload()
        class PointerPayload(val pointerEvent: PointerEvent) : StreamPayload()
        class NoOpPayload : StreamPayload()
        class PointerRequestPayload(val pointerEvent: PointerEvent, val requesterDetails: UserDetails)  : StreamPayload()
        class MuteStreamPayload : StreamPayload()
        class UnmuteStreamPayload : StreamPayload()
        class RefreshPayload() : StreamPayload()
    }

    /**
     * View holder for stream subscriber items
     *
     * @property view the item view
     */
    open class StreamViewHolder(val view: View) : FastAdapter.ViewHolder<StreamSubscriberItem>(view) {

        /**
         * The item currently bound to this holder, or null after reset. Most methods read it to
         * find the stream and user details.
         */
        protected var subscriberItem: StreamSubscriberItem? = null

        /**
         * Stream listener
         */
        private var streamListener: ViewObserver? = null

        /**
         * Read lazily from the platform's long animation time. It is the default duration whenever
         * a caller passes a null duration.
         */
        protected val animationDuration: Long by lazy { view.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong() }

        /**
         * Video stream view of this item
         */
        protected val videoStreamView = view.findViewById<VideoStreamView>(ResourceIds.stream_view)!!

        /**
         * Texture renderer helper of this item
         */
        protected val rendererHelper = TextureRendererCache.obtain(itemView.findViewById<TextureView>(ResourceIds.video)!!)

        /**
         * The texture found inside videoStreamView. showPointer uses it as the reference view for
         * placing pointer overlays.
         */
        private val video by lazy { videoStreamView.findViewById<TextureView>(ResourceIds.video)!! }

        /**
         * Helper for animations of this item
         */
        val itemWrapper = view.findViewById<FadableConstraintLayout>(ResourceIds.stream_item_wrapper)!!

        /**
         * Avatar view of the user
         */
        protected val avatarView = view.findViewById<CalmevoAvatarImageView>(ResourceIds.user_image)!!

        /**
         * Flag to check if the view is currently animating
         */
        protected var animating = false

        /**
         * Corner radius for stream view
         */
        private val cornerRadius = ContextUtils.dpToPx(itemWrapper.context, 16f)

        /**
         * Padding for stream item
         */
        private val videoPadding = itemWrapper.context.resources.getDimensionPixelSize(DimenIds.stream_item_padding)

        /**
         * The width and the height of the item
         */
        private val size: Int get() = itemWrapper.context.getMinDecorSize() / 4

        /**
         * The width and the height of video
         */
        private val videoSize: Int get() = size - videoPadding * 2

        /**
         * Stream ready state
         */
        protected var streamReady: Boolean = false

        /**
         * Handler to delay the rendering of the StreamView
         */
        protected val handler = DelayedRunner()

        /**
         * Flag to mark that the streamview is delayed in rendering its first frame
         */
        protected var frameDelayed = false

        /**
         * Timer to handle stream hiding
         */
        private var timer: CountDownTimer? = null

        /**
         * The user settings requester
         */
        protected val requesterSettings: DisplayNameStrategy
            get() {
                // The cast assumes the SDK singleton is this client type. The chat client is
                // preferred, and the session store is used when the chat client is null.
                val sdk = SdkClient.getInstance() as SdkClient
                return sdk.chatClient ?: sdk.sessionStore
            }

        /**
         * Previous aspect ratio keeps track of the width and height of the player
         */
        protected var previousAspectRatio: Rational? = null

        /**
         * The aspect ratio of the video shown, see [previousAspectRatio]
         */
        protected var aspectRatio: Rational?
            get() = previousAspectRatio
            set(value) {
                previousAspectRatio = value
            }

        /**
         * True once the stream shows (see [streamReady])
         */
        protected val isStreamReady: Boolean get() = streamReady

        /**
         * True once the stream has started showing (see [animating])
         */
        protected val isAnimating: Boolean get() = animating

        /**
         * Moves the pointer views along with the transformation of the video texture
         */
        private val transformListener = object : TransformListener {
            // Gives every pointer view a zero-length MatrixAnimation from the wrapper's matrix to
            // the texture transform. fillAfter keeps the end state, so each pointer snaps to the
            // transformed position and stays there.
            override fun applyTransform(transform: Matrix) {
                itemWrapper.pointerViews.forEach { (_, v) ->
                    val matrixAnimation = MatrixAnimation(itemWrapper.matrix, transform, false)
                    matrixAnimation.duration = 0
                    matrixAnimation.fillAfter = true
                    v.setAnimation(matrixAnimation)
                    matrixAnimation.start()
                }
            }
        }

        /**
         * Makes the wrapper a square a quarter of the smaller decor dimension, with the video
         * inset by the padding on each side. For example, a 1080 px minimum with 12 px padding
         * gives a 270 px wrapper and a 246 px video.
         */
        private fun applyItemLayout() {
            itemWrapper.setClipToPadding(false)
            itemWrapper.layoutParams = ViewGroup.LayoutParams(size, size)
            videoStreamView.layoutParams = ConstraintLayout.LayoutParams(videoSize, videoSize)

            itemWrapper.setPadding(videoPadding, videoPadding, videoPadding, videoPadding)
            itemWrapper.cornerRadius = cornerRadius.toFloat()
            videoStreamView.cornerRadius = cornerRadius.toFloat()
            videoStreamView.setOnTouchListener(null)
        }

        /**
         * Restores FILL on every layout pass. showPointer switches to FIT, which is why pointer
         * updates skip this step.
         */
        private fun applyFillScaleType() {
            videoStreamView.setScaleType(ScaleType.FILL)
        }

        /**
         * Show avatar runnable
         */
        protected val showAvatarRunnable: () -> Unit = {
            if (ViewAnimations.getFadingView(itemWrapper)?.alpha == 1f) {
                fadeInSafe()
            }
        }

        /**
         * Posted on the wrapper to fade the avatar in once the avatar is shown
         */
        protected val avatarRunnable = Runnable { showAvatarRunnable() }

        /**
         * Shows the avatar and fades it in after [duration] ms (the long animation time when null)
         */
        protected fun animateAvatar(duration: Long?) {
            // Removing the pending runnable first makes repeated calls restart the delay rather
            // than stack several fade-ins.
            itemWrapper.removeCallbacks(avatarRunnable)
            avatarView.animate().cancel()
            avatarView.alpha = 1f
            avatarView.visibility = View.VISIBLE
            itemWrapper.postDelayed(avatarRunnable, duration ?: animationDuration)
        }

        /**
         * Fades the avatar out over [duration] ms (the long animation time when null) and removes it
         */
        protected fun hideAvatar(duration: Long?) {
            // Cancels both the pending delayed fade-in and any running avatar animation before
            // starting the fade-out.
            itemWrapper.removeCallbacks(avatarRunnable)
            avatarView.animate().cancel()
            avatarView.animate().alpha(0f).setDuration(duration ?: animationDuration).withEndAction {
                // After the fade the avatar is removed from layout and its alpha is put back to 1,
                // so the next show starts fully opaque.
                avatarView.visibility = View.GONE
                avatarView.alpha = 1f
            }.start()
        }

        /**
         * Update the avatar view of this item
         */
        protected fun updateAvatar() {
            // Requires a bound item and throws otherwise. rebind runs after subscriberItem is set,
            // and updateFromSubscriber checks for null first.
            avatarView.setAvatarDetails(subscriberItem!!.userStream.userDetails, false)
        }

        /**
         * On size changed
         *
         * @param w Width
         * @param h Height
         * @param aspectRatio Aspet ratio
         */
        open fun onSizeChanged(w: Int, h: Int, aspectRatio: Int) {
            // The width, height and size arguments are ignored, and the ratio is re-read from the
            // video view's current frame size.
            updateAspectRatio()
        }

        /**
         * Update aspect ratio
         */
        protected fun updateAspectRatio() {
            // Stores the frame's width over height on the user stream, so a 1280 by 720 frame
            // gives the rational 1280/720.
            subscriberItem?.userStream?.setCurrentVideoRational(
                    Rational(videoStreamView.frameWidth, videoStreamView.frameHeight))
        }

        /**
         * Hides the pointer view on the item
         */
        protected fun hidePointer(pointerEvent: PointerEvent) {
            // Brings the avatar back and removes the pointer overlay for this event.
            avatarView.setVisibility(View.VISIBLE)
            itemWrapper.hidePointerView(pointerEvent)

            // Non-featured holders return to FILL. The featured holder keeps whatever scale type
            // it has.
            if (this !is FeaturedStreamItem.FeaturedViewHolder) videoStreamView.setScaleType(ScaleType.FILL)
        }

        /**
         * Presents the pointerview on the item
         *
         * @param pointerEvent Pointer information
         * @param requesterDetails The owner of the pointer
         */
        protected fun showPointer(pointerEvent: PointerEvent, requesterDetails: UserDetails) {

            // Pointers are ignored until the stream has started showing, that is, until animating
            // is true.
            if (!animating) return  //In the case the stream is not shown yet don't show the pointer

            avatarView.visibility = View.GONE
            itemWrapper.showPointerView(requesterDetails, pointerEvent, video)

            // Switches FILL to FIT while a pointer is shown. hidePointer switches back for
            // non-featured holders.
            if (videoStreamView.currentScaleType == ScaleType.FILL) videoStreamView.setScaleType(ScaleType.FIT)
        }

        /**
         * Reset the current view
         */
        protected fun reset() {
            // Cancelling the handler and the timer stops a delayed reveal, ready mark or timer
            // fade from acting on a holder that is being reused for another item.
            previousAspectRatio = null
            handler.cancel(null)
            frameDelayed = false
            streamReady = false
            subscriberItem = null
            rendererHelper.setMatrixListener(null)

            // animating is not cleared here. onBindItem sets it to false on the next full bind.
            timer?.cancel()

            itemWrapper.pointerViews.values.forEach { itemWrapper.removeView(it) }
            itemWrapper.pointerViews.clear()
            streamListener?.let { videoStreamView.removeObserver(it) }

            // The renderer is cleared only while the video view still sits under this wrapper.
            if (videoStreamView.parent == itemWrapper) videoStreamView.clearRenderer()
            // The fading view is left transparent, and the fade bookkeeping below is cleared, so
            // no queued fade carries over to the next item.
            ViewAnimations.getFadingView(itemWrapper)?.run {
                clearAnimation()
                alpha = 0f
            }
            animationHidePassed = false
            animationShowPassed = false
            animationHide = null
            animationShow = null
        }

        /**
         * Subclasses see the already-reset state in unbind, with subscriberItem null, so they must
         * work from the parameter.
         */
        override fun unbindView(subscriberItem: StreamSubscriberItem) {
            reset()
            unbind(subscriberItem)
        }

        /**
         * Called after the item has been unbound and the view has been reset
         * @param subscriberItem the item to unbind
         */
        open fun unbind(subscriberItem: StreamSubscriberItem) { }

        /**
         * Call this to show the default avatar of this item
         */
        protected fun showAvatar() {
            avatarView.setVisibility(View.VISIBLE)
            itemWrapper.clearPointerViews()
        }

        /**
         * Hook run whenever the video becomes visible. By default it refreshes the stored aspect
         * ratio.
         */
        open fun onStreamChanged(streamSubscriberItem: StreamSubscriberItem) {
            updateAspectRatio()
        }

        open fun onStreamAttached(streamSubscriberItem: StreamSubscriberItem) { }

        /**
         * Called when the item gains or loses the focus
         */
        open fun onFocusChanged(hasFocus: Boolean, streamSubscriberItem: StreamSubscriberItem) { }

        /**
         * Refreshes the stream visibility and the avatar of the currently bound item
         */
        open fun updateFromSubscriber() {
            // Light refresh used when the same item is rebound with no payloads.
            if (subscriberItem == null) return
            val shouldHide = subscriberItem!!.userStream.stream.isStreamHidden
            if (!shouldHide) {
                // For a visible stream the wrapper is faded out instantly. If the stream was
                // already showing, a fade-in is requested, which runs once that fade-out ends.
                fadeOutSafe(0L)
                if (animating) fadeInSafe()
            }
            updateStreamVisibility(shouldHide, subscriberItem!!)
            updateAvatar()
        }

        /**
         * Replaces any previous observer, so only one frame observer is registered per holder.
         */
        open fun onBindItem(streamSubscriberItem: StreamSubscriberItem) {

            // tracks aspect ratio changes and updates the view size
            streamListener?.let { videoStreamView.removeObserver(it) }

            ViewUtils.setEnabledState(videoStreamView, true)
            streamListener = object : ViewObserver {
                override fun onPaused() {}
                override fun onStarted() {}
                override fun onReleased() {}
                override fun onFirstFrameRendered() {
                    // Callbacks are ignored when the video view has left the wrapper or the stream
                    // is already marked ready.
                    if(videoStreamView.parent != itemWrapper) return
                    if(streamReady) return
                    if(!animating && !streamSubscriberItem.userStream.stream.isStreamHidden){
                        // If the 750 ms timer has not fired yet, the frame is shown at once.
                        // Otherwise the reveal goes through scheduleStreamReveal after a
                        // one-second delay.
                        if(!frameDelayed) {
                            videoStreamView.visibility = View.VISIBLE
                            videoStreamView.alpha = 1f
                            fadeInSafe()
                            streamReady = true
                            onStreamChanged(streamSubscriberItem)
                        } else handler.postDelayed({scheduleStreamReveal(streamSubscriberItem)}, 1000L)
                        // Set in both branches so that later first-frame callbacks and the timer
                        // leave the stream alone.
                        animating = true
                    }
                }
                override fun onFrameResolutionChanged(width: Int, height: Int, size: Int) {
                    if(videoStreamView.parent != itemWrapper) {
                        return
                    }
                    // The renderer helper gets the new frame size before onSizeChanged re-reads
                    // the aspect ratio.
                    rendererHelper.setFrame(width, height)
                    onSizeChanged(width, height, size)
                }
            }

            rendererHelper.setMatrixListener(transformListener)

            videoStreamView.addObserver(streamListener!!)

            // A hidden stream is made non-focusable and removed from layout. In an
            // AUDIO_UPGRADABLE call its alpha is also dropped to 0.01.
            val shouldHide = streamSubscriberItem.userStream.stream.isStreamHidden
            videoStreamView.setFocusable(!shouldHide)
            animating = false
            videoStreamView.run {
                if (shouldHide) {
                    (SdkClient.getInstance().callModule as? CallModuleImpl)?.currentCall?.ongoingCall?.options?.callType?.let {
                        if(it == CallType.AUDIO_UPGRADABLE) alpha = 0.01f
                    }
                    visibility = View.GONE
                } else {
                    // A visible stream stays VISIBLE at 0.01 alpha so it keeps its layout while
                    // unseen. The wrapper is faded out instantly, and the timer watches for a slow
                    // first frame.
                    alpha = 0.01f
                    fadeOutSafe(duration = 0L)
                    startHideTimer()
                    visibility = View.VISIBLE
                }
            }
        }

        /**
         * A one-shot timer: the interval equals the total, so only onFinish does anything, after
         * 750 ms.
         */
        private fun startHideTimer(){

            timer?.cancel()

            timer = object : CountDownTimer(750L, 750L) {

                override fun onTick(millisUntilFinished: Long) { }

                override fun onFinish() {
                    // Acts only if the holder still shows the stream the timer was tagged with and
                    // no reveal has started. This covers a holder that was rebound to another
                    // stream in the meantime.
                    if(tag != subscriberItem?.userStream?.stream?.streamId) return
                    else if(streamReady || animating) return
                    else {
                        // Marks the first frame as late, so onFirstFrameRendered takes the delayed
                        // reveal path. The wrapper fades in while the video stays at 0.01 alpha.
                        frameDelayed = true
                        videoStreamView.visibility = View.VISIBLE
                        videoStreamView.alpha = 0.01f
                        fadeInSafe()
                    }
                }
            }

            // The tag records which stream this timer belongs to, and onFinish compares it against
            // the current item.
            timer!!.tag = subscriberItem?.userStream?.stream?.streamId
            timer!!.start()
        }

        /**
         * The fading view is set again on every bind because ResetStreamPayload sets it to null.
         */
        override fun bindView(streamSubscriberItem: StreamSubscriberItem, payloads: List<Any>) {
            // Bind the view faded by the wrapper
            ViewAnimations.setFadingView(itemWrapper, itemWrapper.findViewById<View>(ResourceIds.fading_view))
            bindWithPayloads(streamSubscriberItem, payloads)
        }

        // Method to hide or show the stream view
        open fun updateStreamVisibility(shouldHide: Boolean, streamSubscriberItem: StreamSubscriberItem) {

            // Showing is ignored while a show is already in progress. Otherwise animating is set,
            // and the rest happens once the wrapper has faded out.
            if (!shouldHide) {
                if (animating) return
                animating = true
                AnimationRunner.fadeOut(itemWrapper, {
                    // If a hide cleared animating during the fade-out, the video stays hidden.
                    // Otherwise it becomes fully visible. Both paths mark the stream ready and
                    // call onStreamAttached.
                    if (!animating) {
                        streamReady = true
                        AnimationRunner.fadeIn(itemWrapper)
                        videoStreamView.visibility = View.GONE
                        videoStreamView.alpha = 0.01f
                        onStreamAttached(streamSubscriberItem)
                    } else {
                        streamReady = true
                        videoStreamView.visibility = View.VISIBLE
                        videoStreamView.alpha = 1f
                        onStreamAttached(streamSubscriberItem)
                        AnimationRunner.fadeIn(itemWrapper)
                    }
                })
            } else {
                // Hiding shows the avatar, drops pointer overlays, and brings the wrapper back
                // instantly with the video hidden.
                showAvatar()
                animating = false
                itemWrapper.fadeIn({ }, 0L)
                videoStreamView.visibility = View.GONE
                videoStreamView.alpha = 0.01f
                onStreamAttached(streamSubscriberItem)
            }
        }

        /**
         * Fades in the wrapper, or marks the fade in as pending while a fade out is running
         */
        protected fun fadeInSafe(duration: Long? = null) {

            // A running fade-in makes this call a no-op. A running fade-out only records the
            // fade-in as pending, and the fade-out's end callback starts it.
            if (animationHide != null) return

            if (animationShow != null) {
                animationShowPassed = true
                return
            }

            // The end callback created here clears the running marker and, if a fade-out was
            // requested meanwhile, starts it.
            itemWrapper.fadeIn(setupHideStreamAnimation(), duration ?: animationDuration)
        }

        /**
         * Fades out the wrapper, or marks the fade out as pending while a fade in is running
         */
        protected fun fadeOutSafe(duration: Long? = null) {

            // Mirror of fadeInSafe: ignored during a fade-out, and recorded as pending during a
            // fade-in.
            if (animationShow != null) return

            if (animationHide != null) {
                animationHidePassed = true
                return
            }

            itemWrapper.fadeOut(setupShowStreamAnimation(), duration ?: animationDuration)
        }

        /**
         * animationHide is non-null while a fade-in runs, and animationShow while a fade-out runs.
         * The Passed flags record a request for the opposite fade made during that time.
         */
        private var animationHide: (() -> Unit)? = null
        private var animationShow: (() -> Unit)? = null
        private var animationHidePassed: Boolean = false
        private var animationShowPassed: Boolean = false

        /**
         * Builds the fade-in end callback. It clears the running marker and starts a queued
         * fade-out, so a fade-out that is requested during a fade-in still happens afterwards.
         */
        private fun setupHideStreamAnimation(): () -> Unit {
            val hide = {
                animationHide = null
                animationShowPassed = false
                if(animationHidePassed) {
                    animationShow = setupShowStreamAnimation()
                    AnimationRunner.fadeOut(itemWrapper, animationShow)
                }
            }
            animationHide = hide
            return hide
        }

        /**
         * Builds the fade-out end callback. It clears the running marker and chains a queued
         * fade-in, so a fade-in that is requested during a fade-out runs after it.
         */
        private fun setupShowStreamAnimation(): () -> Unit {
            val show = {
                animationShow = null
                animationHidePassed = false
                if(animationShowPassed){
                    animationHide = setupHideStreamAnimation()
                    AnimationRunner.fadeIn(itemWrapper, animationHide)
                }
            }
            animationShow = show
            return show
        }

        /**
         * Fades the wrapper out with a fade-in queued behind it. If the stream is not hidden, the
         * video is revealed after one animation duration and marked ready after two, so a 500 ms
         * duration gives 500 ms and 1000 ms.
         */
        private fun scheduleStreamReveal(streamSubscriberItem: StreamSubscriberItem){
            fadeOutSafe()
            fadeInSafe()
            if(streamSubscriberItem.userStream.stream.isStreamHidden) return
            handler.postDelayed({revealStream(streamSubscriberItem)}, animationDuration)
            handler.postDelayed({markStreamReady()}, animationDuration * 2)
        }

        /**
         * Makes the video fully visible and runs the stream-changed hook.
         */
        private fun revealStream(streamSubscriberItem: StreamSubscriberItem){
            videoStreamView.visibility = View.VISIBLE
            videoStreamView.alpha = 1f
            onStreamChanged(streamSubscriberItem)
        }

        private fun markStreamReady(){
            streamReady = true
        }

        /**
         * The renderer is cleared before rendering starts, so the view only draws this item's
         * stream.
         */
        open fun bindVideo(streamSubscriberItem: StreamSubscriberItem) {
            videoStreamView.setMirror(false)
            videoStreamView.clearRenderer()
            videoStreamView.startRendering(streamSubscriberItem.userStream.stream)
        }

        /**
         * Bind item with payloads
         *
         * @param streamSubscriberItem item to bind
         * @param payloads payloads to bind
         */
        open fun bindWithPayloads(streamSubscriberItem: StreamSubscriberItem, payloads: List<Any>) {

            // Layout and FILL are reapplied on every bind except one that carries a pointer
            // request. This keeps the FIT scale type that showPointer sets.
            payloads.any { it is StreamPayload.PointerRequestPayload }
                .also { updatingPointerPosition ->
                    if(!updatingPointerPosition){
                        applyItemLayout()
                        applyFillScaleType()
                    }
                }

            // The same item with no payloads gets a light refresh. A different item with no
            // payloads is reset first and then fully bound.
            if (subscriberItem == streamSubscriberItem && payloads.isEmpty()) {
                updateFromSubscriber()
                return
            }

            if (payloads.isEmpty() && subscriberItem != streamSubscriberItem) reset()

            subscriberItem = streamSubscriberItem

            // payload based update, otherwise a full bind
            payloads.takeIf { it.isNotEmpty() }?.let { it.toList() }?.forEach {
                if (it is StreamPayload.ShowStreamPayload) updateStreamVisibility(false, streamSubscriberItem)
                else if (it is StreamPayload.HideStreamPayload) updateStreamVisibility(true, streamSubscriberItem)
                else if (it is StreamPayload.ResetStreamPayload) {
                    videoStreamView.clearRenderer()
                    ViewAnimations.setFadingView(itemWrapper, null)
                }
                else if (it is StreamPayload.ClearAnimationPayload) AnimationRunner.fadeOut(itemWrapper)
                else if (it is StreamPayload.PointerRequestPayload) showPointer(it.pointerEvent, it.requesterDetails)
                else if (it is StreamPayload.PointerPayload) hidePointer(it.pointerEvent)
                else if (it is StreamPayload.ShowAvatarPayload) showAvatar()
            } ?: rebind(streamSubscriberItem)
        }

        /**
         * The avatar and frame observer are set up before rendering starts, so the first-frame
         * callback is in place when the first frame arrives.
         */
        private fun rebind(streamSubscriberItem: StreamSubscriberItem) {
            updateAvatar()
            onBindItem(streamSubscriberItem)
            bindVideo(streamSubscriberItem)
        }
    }
}
