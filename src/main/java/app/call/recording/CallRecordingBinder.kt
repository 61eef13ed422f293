/*
 * Keeps a CallModel's recordingState in line with its ongoing call and room session. At
 * construction an events observer is registered on the ongoing call; it copies that call's started
 * and stopped recording states into the model. When the call ends, the observer marks recording
 * stopped and clears the model's recording observers. Assigning room attaches a session listener
 * whose only non-empty handler reacts to a recording failure.
 */
package app.call.recording

import app.config.Stream
import app.webrtc.session.ConnectionState
import app.webrtc.session.Participant
import app.webrtc.session.RoomSession
import app.webrtc.session.RoomToken
import app.webrtc.session.SessionEvents
import call.CallModel
import call.CallRecordingState
import call2.Call2 as Call
import call2.CallEventsObserver
import call2.CallBaseException as ErrorDetails
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import logging.PriorityLogger
import publication.api.Publication
import subscriber.Subscriber

internal class CallRecordingBinder(val call: CallModel, private val logger: PriorityLogger? = null) {

    companion object

    /**
     * The setter only attaches; nothing here detaches roomObserver from a session assigned
     * earlier.
     */
    var room: RoomSession? = null
        set(value) {
            field = value
            value?.withListener(roomObserver)
        }

    /**
     * Lazy, so no MainScope is created until a recording failure arrives.
     */
    private val scope by lazy { MainScope() }

    private val roomObserver = object : SessionEvents {

        override fun onJoinedRoom(currentParticipant: Participant, roomId: String, sessionId: String) = Unit

        override fun onParticipantAdded(participant: Publication) = Unit

        override fun onPeerConnected(peerId: Stream) = Unit

        override fun onConnectionStateChanged(newState: ConnectionState) = Unit

        override fun onRoomLeft() = Unit

        override fun onPeerDisconnected(peerId: Stream) = Unit

        override fun onParticipantRemoved(participant: Publication) = Unit

        // Runs on the main scope, so the model update and each observer's onCallInfo happen on the
        // main thread. The message, not the error, is passed on as the reason.
        fun onRoomActorRecordingFailed(roomActor: Participant, error: String, message: String) {
            scope.launch {
                call.recordingState = CallRecordingState.STOPPED
                call.recordingObservers.forEachObserver { it.onCallInfo(call, message) }
            }
        }

        override fun onDisconnected() = Unit

        override fun onTrackAdded(track: Subscriber) = Unit

        override fun onTrackRemoved(track: Subscriber) = Unit

        override fun onParticipantUpdated(participant: Publication) = Unit

        override fun onError(message: String) = Unit

        override fun onParticipantLeft(participant: Participant) = Unit

        override fun onPeerReady(peerId: Stream) = Unit

        override fun onTrackUpdated(track: Subscriber) = Unit

        override fun onReset() = Unit
    }

    private val callListener = object : CallEventsObserver {
        override fun onCustomEvent(call: Call, token: RoomToken) = Unit

        override fun onCallConnected() = Unit

        override fun onCallError(call: Call, reason: ErrorDetails) = Unit

        // Unlike onRecordingStateChanged, there is no id check here; the state is set to STOPPED
        // before the observers are cleared.
        override fun onCallEnded(call: Call, callEndReason: Call.CallEndReason) {
            this@CallRecordingBinder.call.recordingState = CallRecordingState.STOPPED
            this@CallRecordingBinder.call.clearRecordingObservers()
        }

        override fun onCallStatusChanged(call: Call, status: Call.CallState) = Unit

        override fun onRecordingStateChanged(call: Call, recordingState: Call.RecordingState) {
            // Only recording events of the ongoing call are relevant
            val ongoingCall = this@CallRecordingBinder.call.ongoingCall
            // Compares ids so that events from any call other than the model's ongoing one are
            // dropped.
            if (ongoingCall?.id != call.id) return

            // Any other recording state returns from the method and leaves recordingState
            // unchanged.
            this@CallRecordingBinder.call.recordingState = when (recordingState) {
                Call.RecordingState.STARTED -> CallRecordingState.STARTED
                Call.RecordingState.STOPPED -> CallRecordingState.STOPPED
                else -> return
            }
        }
    }

    /**
     * Registers only if an ongoing call exists now; a call that becomes ongoing later is not
     * observed by this binder.
     */
    init {
        call.ongoingCall?.addCallEventsObserver(callListener)
    }
}
