package app.call.pointer

import app.webrtc.session.RoomToken
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver

/**
 * Handles pointer sessions for all the active calls, and keeps a reference for each by call.
 * [startSession] starts a session for a call, [stopSession] stops it; sessions are also stopped when their call ends or fails.
 */
object LivePointerRegistry {

    /**
     * The pointer sessions by call.
     */
    private val sessions = HashMap<Call2, PointerSession>()

    /**
     * Checks call events for ended calls, so to remove related pointer sessions.
     */
    private val callListener = object : CallEventsObserver {
        // Only errors and endings stop a session; other events are ignored.
        override fun onCallStatusChanged(call: Call2, status: Call2.CallState) = Unit

        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit

        override fun onCallError(call: Call2, reason: CallBaseException) {
            stopSession(call)
        }

        override fun onCallEnded(call: Call2, callEndReason: Call2.CallEndReason) {
            stopSession(call)
        }

        override fun onCustomEvent(call: Call2, roomToken: RoomToken) = Unit

        override fun onCallConnected() = Unit
    }

    /**
     * Stops all the pointer channels related to the given call. Plus it removes their reference and unregisters the pointer observer.
     */
    private fun removeSession(call: Call2) {
        // The observer is removed before the channels close, so the session gets no further events
        // while closing.
        sessions.remove(call)?.let {
            it.eventHandler.source.removeObserver(it.eventHandler)
            try {
                // Closing errors are swallowed; the session is already out of the map either way.
                it.pointerChannels.forEach { (_, mutableChannel) -> mutableChannel.close() }
                it.pointerChannels.clear()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Starts a pointer session for the call, if the call is not over
     *
     * @param call to record pointer events for
     * @param pointerEventListener to listen to pointer events
     * @param samplingPeriod sampling period of the pointer events
     * @param idleTimeout idle time without pointer events
     */
    fun startSession(call: Call2, pointerEventListener: PointerEventListener, samplingPeriod: Long? = 300L, idleTimeout: Long? = 5000L) {
        // Any state not listed here returns without creating a session or adding the listener.
        val shouldStart = when (call.state) {
            Call2.CallState.IDLE,
            Call2.CallState.DIALING,
            Call2.CallState.RINGING,
            Call2.CallState.ANSWERING,
            Call2.CallState.ANSWERED,
            Call2.CallState.CONNECTING,
            Call2.CallState.CONNECTED -> true
            else -> false
        }
        if (!shouldStart) return
        // A session already running for the call is stopped first, so its observer does not stay registered.
        removeSession(call)
        sessions[call] = PointerSession(call, pointerEventListener, samplingPeriod, idleTimeout)
        // The listener lets the session be stopped automatically when the call fails or ends.
        call.addCallEventsObserver(callListener)
    }

    /**
     * Stop the pointer session
     */
    fun stopSession(call: Call2) {
        removeSession(call)
    }
}
