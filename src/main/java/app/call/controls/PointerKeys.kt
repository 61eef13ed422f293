package app.call.controls

import android.view.View
import app.pointer.PointerEvent
import app.support.CachedPropertyDelegate
import app.webrtc.session.RoomSession
import com.privator.android_sdk.call.ui.FadableConstraintLayout

/**
 * The key of [pointerEvent]'s view in [layout]'s pointer views: one pointer per participant pointing.
 */
internal fun getPointerKey(pointerEvent: PointerEvent, layout: FadableConstraintLayout): Any = pointerEvent.requester.userId

/**
 * The child a stream item's fade is centred on, if set; dropped when the item leaves the window.
 */
internal var FadableConstraintLayout.pivotView: View? by CachedPropertyDelegate { _: FadableConstraintLayout -> null as View? }

/** The room's participants, as the call info header reads them. */
internal val RoomSession.participants get() = getParticipants()

/** The room's connection state, as the call info header reads it. */
internal val RoomSession.connectionState get() = getConnectionState()
