package app.call.controls

import android.app.Activity
import android.graphics.Matrix
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.R
import app.bridge.NotificationComponent
import app.call.device.isSeenBySomeone
import app.call.device.joinNames
import call2.Call2.CallDirection
import app.call2.isStreamHidden
import app.modules.core.ModuleKind
import app.pointer.PointerEvent
import app.support.CachedPropertyDelegate
import app.texture.TextureRendererCache
import app.ui.utils.ContextUtils
import app.user.contacts.UserDetails
import app.view.state.LayoutTransitions
import app.webrtc.session.ConnectionState
import app.webrtc.session.RoomSession
import call.CallModel
import call.CallRecordingState
import call2.Call2.CallState
import call2.IncomingCall
import com.privator.android_sdk.activities.BaseCallActivity
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.core_av.view.VideoStreamView
import com.calmevo.collaboration_suite_phone_ui.call.imageviews.CalmevoAvatarImageView
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallUserInfoWidget
import overlay.PointerView
import call.participant.ParticipantStatus
import sdk.client.PrivatorSDK as CollaborationSdk
import ui.getCollaborationThemeAttr

/**
 * The factory lambda ignores the layout it receives and returns a new empty map; the pointerViews
 * extension property below reads and writes through this delegate.
 */
private val pointerViewsDelegate =
    CachedPropertyDelegate { _: FadableConstraintLayout -> HashMap<Any, PointerView>() }

/**
 * Holds one PointerView per key from getPointerKey. showPointerView fills it, hidePointerView only
 * hides entries, and clearPointerViews is the only place that removes the views from the layout
 * and empties the map.
 */
internal var FadableConstraintLayout.pointerViews: HashMap<Any, PointerView> by pointerViewsDelegate

/**
 * The factory lambda returns null, so pointerViewMatrix reads as null until showPointerView
 * creates a pointer view and assigns that view's matrix.
 */
private val pointerViewMatrixDelegate = CachedPropertyDelegate { _: FadableConstraintLayout -> null as Matrix? }

internal var FadableConstraintLayout.pointerViewMatrix: Matrix? by pointerViewMatrixDelegate

/**
 * PointerEvent mirror
 */
internal fun PointerEvent.mirror() =
    copy(pointerPosition = pointerPosition.copy(horizontalPercent = 100 - pointerPosition.horizontalPercent))

/**
 * Stretches this view over its ConstraintLayout parent. It does nothing if the parent is any other
 * kind of layout, so it must run after the view has been added.
 */
internal fun View.constrainToParent() {
    val container = (parent as? ConstraintLayout) ?: return
    ConstraintSet().apply {
        // Cloning copies the constraints of every child already in the container, so applyTo below
        // keeps their layout instead of resetting them.
        clone(this@constrainToParent.parent as ConstraintLayout)
        connect(
            this@constrainToParent.id,
            3,
            container.id,
            3
        ) // top to the parent's top
        connect(
            this@constrainToParent.id,
            4,
            container.id,
            4
        ) // bottom to the parent's bottom
        connect(
            this@constrainToParent.id,
            6,
            container.id,
            6
        ) // start to the parent's start
        connect(
            this@constrainToParent.id,
            7,
            container.id,
            7
        ) // end to the parent's end
        // Applying the set also applies the constraints of the other children cloned above.
        applyTo(container)
    }
}

/**
 * The view is hidden but stays in the layout and in the map, so a later showPointerView with the
 * same key reuses it without creating a new one.
 */
internal fun FadableConstraintLayout.hidePointerView(pointerEvent: PointerEvent) {
    pointerViews[getPointerKey(pointerEvent, this)]?.let {
        // Running animations are cancelled first, so the GONE visibility and zero alpha set next
        // are the state the view ends in.
        it.cancelAnimations()
        it.visibility = View.GONE
        it.alpha = 0f
    }
    LayoutTransitions.begin(this)
}

/**
 * Shows a pointer for the event's key, creating its view on first use. It then sizes the view to
 * the video and moves it to the event's percentage position.
 */
internal fun FadableConstraintLayout.showPointerView(
    requesterDetails: UserDetails,
    pointerEvent: PointerEvent,
    video: TextureView
) {
    val rendererController = TextureRendererCache.obtain(video)
    val key = getPointerKey(pointerEvent, this)

    // A view is created only when the key is missing, so the zoom reset and the matrix assignment
    // below happen once per key.
    if (pointerViews[key] == null) {
        pointerViews[key] = PointerView(ContextThemeWrapper(context, context.getCollaborationThemeAttr(R.attr.collaborationTheme))).apply {
            // The view is added with MATCH_PARENT in both directions. It must be added before
            // constrainToParent runs, because that call needs the parent.
            this@showPointerView.addView(this, ConstraintLayout.LayoutParams(-1, -1))
            id = R.id.pointerView
            constrainToParent()
            this@showPointerView.pointerViewMatrix = matrix
            rendererController.resetZoom()
        }
    }

    // The entry is present here because the branch above filled it when it was absent.
    pointerViews[key]!!.apply {
        visibility = View.VISIBLE
        alpha = 1f
        val layoutParams = layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = video.height
        layoutParams.width = video.width
        // Assigning layoutParams again applies the new width and height copied from the video.
        this.layoutParams = layoutParams

        val sdkInstance = CollaborationSdk.peekInstance() as CollaborationSdk
        // The display name comes from chatClient when it is present, and from sessionStore
        // otherwise.
        val nameResolver = (sdkInstance.chatClient ?: sdkInstance.sessionStore)
        setDisplayName(nameResolver.resolveDisplayName(requesterDetails, NotificationComponent(ModuleKind.CallKind, false)))
        move(pointerEvent.pointerPosition.horizontalPercent, pointerEvent.pointerPosition.verticalPercent)
    }
}

/**
 * Sources are checked in a fixed order: URL, then resource id, then URI. For example, a user with
 * both a URL and a resource id gets the URL image. With none of the three, the widget falls back
 * to the USER type.
 */
internal fun CalmevoAvatarImageView.setAvatarDetails(userDetails: UserDetails, showImage: Boolean = true) {
    when {
        userDetails.imageUrl != null -> loadImageUrl(userDetails.imageUrl, showImage)
        userDetails.imageResId != null -> setImageResource(userDetails.imageResId)
        userDetails.imageUri != null -> loadImageUri(userDetails.imageUri, showImage)
        else -> type = CalmevoAvatarImageView.Type.USER
    }
}

internal fun CalmevoCallInfoWidget.updateCallInfo(
    activity: Activity,
    callModel: CallModel?,
    roomSession: RoomSession?,
    users: Iterable<UserDetails>?,
    showSubtitle: Boolean = false,
    onShown: (() -> Unit)? = null
) {
    val items = mutableListOf<CalmevoCallInfoWidget.Element>()
    // Only the STARTED recording state counts as recording.
    val isRecording = callModel?.recordingState == CallRecordingState.STARTED
    val isReconnecting = roomSession?.connectionState == ConnectionState.RECONNECTING
    val call = callModel?.ongoingCall
    val callState = call?.state
    val groupState = callModel?.ongoingCall?.participants
    // If any callee has declined, isCallIncoming becomes true. For an outgoing call, that switches
    // the subtitle to the declined title.
    val wasOutgoingCallDeclined =
        groupState?.callees?.any { it.status is ParticipantStatus.ActiveStatus.Declined } == true
    val dialing = callState == CallState.DIALING
    val connecting = callState == CallState.CONNECTING
    val ringing = callState == CallState.RINGING
    val answering = callState == CallState.ANSWERING
    val answered = callState == CallState.ANSWERED
    val connected = callState == CallState.CONNECTED
    val isPictureInPictureMode =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode
    val isCallIncoming =
        wasOutgoingCallDeclined || (call is IncomingCall && callState == CallState.RINGING)
    // True when no participant reports isSeenBySomeone as true, including when the session or
    // its participant list is null, because of the "!= true" comparison.
    val isUserRelatedToTheCall =
        ((roomSession?.participants?.any { it.isSeenBySomeone == true } != true))
    // Example: a call that is null, or one that is CONNECTED while no participant is seen by
    // someone, counts as still initializing. A call that is RINGING but not incoming, with no
    // declined callee, does not.
    val isCallBeingInitialized =
        call == null || ((!connected && (connecting || answering || isCallIncoming || dialing)) || (connected && isUserRelatedToTheCall))
    // True only when a call exists and either its state is ENDING or its endReason is set.
    val isCallEnding = !(call == null || (callState != CallState.ENDING && call.endReason == null))

    setConsiderSystemAwareHints(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPictureInPictureMode))

    fun getParticipantsNames(): String? {
        // The current user is dropped by comparing each userAlias with the session userId. The
        // function returns null when users is null.
        val callUsers = users?.filter { user -> user.userAlias != CollaborationSdk.peekInstance().session!!.userId }
        return callUsers?.let {
            val sdkInstance = CollaborationSdk.peekInstance() as CollaborationSdk
            val nameResolver = sdkInstance.chatClient ?: sdkInstance.sessionStore
            joinNames(it, nameResolver, NotificationComponent(ModuleKind.CallKind, false))
        }
    }

    // Outside initialization, an ending call gets the ended title, and a dialing or ringing call
    // with known users gets the other participants' names. In every other case the title is left
    // as it was.
    if (!isCallBeingInitialized) {
        if (isCallEnding) setTitle(resources.getString(R.string.call_status_ended))
        else if ((dialing || ringing) && users != null) {
            getParticipantsNames()?.let { setTitle(it) }
        }
    } else {
        // Names are skipped once the call is connected but no participant is seen by someone. In
        // every other case the names are looked up.
        val groupCallNames = when (connected && isUserRelatedToTheCall) {
            true -> null
            else -> getParticipantsNames()
        }
        // A subtitle based on direction is used only before the call is answered or connecting. A
        // null direction also falls back to the connecting text.
        val subTitle = if (!(answering || answered || connecting || connected)) {
            val direction = callModel?.callInfo?.direction
            callModel.let {
                when (direction) {
                    CallDirection.OUTGOING -> resources.getString(
                        when {
                            isCallIncoming -> R.string.call_declined_title
                            else -> R.string.call_outgoing_title
                        }
                    )
                    CallDirection.INCOMING -> when {
                        // The plural form follows the number of callees, and defaults to 1 when
                        // the participant state is missing.
                        ringing -> resources.getQuantityString(
                            R.plurals.collaboration_call_call_imageview_ringing_description,
                            groupState?.callees?.size ?: 1
                        )
                        else -> resources.getString(R.string.call_incoming_title)
                    }
                    else -> resources.getString(R.string.call_status_connecting)
                }
            }
        } else resources.getString(R.string.call_status_connecting)

        // Example: with names "A, B" the title is the names and the status moves to the subtitle.
        // Without names, the status becomes the title and the subtitle is cleared, so the status
        // is not shown twice.
        setTitle(groupCallNames ?: subTitle)
        when (groupCallNames.isNullOrEmpty()) {
            true -> setSubtitle("")
            false -> {
                items.add(CalmevoCallInfoWidget.Element.SUBTITLE)
                setSubtitle(subTitle)
            }
        }
    }

    // In picture-in-picture mode, no watermark, title or subtitle element is added here.
    when (isPictureInPictureMode) {
        false -> {
            if (isCallBeingInitialized || dialing || isReconnecting || activity.isFinishing || isCallEnding) {
                items.addAll(listOf(CalmevoCallInfoWidget.Element.WATERMARK, CalmevoCallInfoWidget.Element.TITLE))
            }
            if (dialing || showSubtitle) items.add(CalmevoCallInfoWidget.Element.SUBTITLE)
        }
        else -> { /* Item is not visible */ }
    }
    when {
        // The branches are checked in order. Ending and picture-in-picture hide the back button,
        // recording shows it in every remaining case, and otherwise it appears only when
        // isUserRelatedToTheCall is true.
        isCallEnding -> { /* BackButton is not visible */ }
        (isPictureInPictureMode) -> { /* BackButton is not visible */ }
        isRecording -> items.add(CalmevoCallInfoWidget.Element.BACK_BUTTON)
        !isUserRelatedToTheCall -> { /* BackButton is not visible */ }
        else -> items.add(CalmevoCallInfoWidget.Element.BACK_BUTTON)
    }
    setRecording(isRecording)
    if (isRecording) items.add(CalmevoCallInfoWidget.Element.RECORDING)

    val itemsList = items.toTypedArray()
    // After the elements are applied, the widget's bottom plus 16dp is passed on while the widget
    // is visible, and 0 is passed when it is not.
    setVisibleItems(*itemsList) {
        onShown?.invoke()
        val containerTop = when (visibility) {
            View.VISIBLE -> bottom + ContextUtils.dpToPx(context, 16f)
            else -> 0
        }
        CallOverlayCounter.setPrimaryCount(containerTop)
    }
}

/**
 * This always passes autoHide as true, so it always takes the animated path.
 */
internal fun CalmevoCallUserInfoWidget.setUserInfoVisible(visible: Boolean, callback: ((Boolean) -> Unit)? = null) {
    setUserInfoVisibilityAnimated(visible, callback, true)
}

internal fun CalmevoCallUserInfoWidget.setUserInfoVisibilityAnimated(
    visible: Boolean,
    callback: ((Boolean) -> Unit)? = null,
    autoHide: Boolean? = true
) {
    // A null autoHide throws here.
    when (autoHide!!) {
        // The full-screen button is focusable only while the animation reports the widget as
        // visible.
        true -> animateVisibility(visible) {
            fullscreenActionButton?.isFocusable = it
            callback?.invoke(it)
        }
        else -> {
            cancelAnimation()
            alpha = if (visible) 1f else 0f
            // INVISIBLE keeps the widget's space in the layout, while the alpha change takes
            // effect immediately with no animation.
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
            callback?.invoke(visible)
        }
    }
}

/**
 * Every pointer view is removed from the layout before the map is emptied. After this,
 * showPointerView creates new views and resets the zoom again.
 */
internal fun FadableConstraintLayout.clearPointerViews() {
    pointerViews.values.forEach { removeView(it) }
    pointerViews.clear()
}
