/*
 * Declares the client-facing switchboard operations on top of the generic connection, fixed to
 * ClientListener observers and a ClientBroadcaster client. Each request reports its outcome
 * asynchronously through success and failure callbacks instead of return values. Call setup
 * callbacks receive a string, the host, optional call options and the participants.
 */
package app.socket

import call2.CallOptions
import call.participant.BaseCallParticipants as CallParticipants
import call2.Call2.CallEndReason
import app.calls.ClientBroadcaster
import app.calls.EventListener
import app.calls.ClientListener
import app.auth.TermItem
import app.networking.models.ActiveCall
import app.networking.models.CallClientUser
import app.networking.models.CallHost
import app.networking.models.CallOptionResponse

interface SwitchboardApi:
    SwitchboardConnection<ClientListener, ClientBroadcaster> {

    fun sendMessage(
        jsonMessage: String,
        success: (String) -> Unit,
        onFailure: (String) -> Unit,
    )

    fun loadProfile(
        id: String,
        success: (CallHost) -> Unit,
        onFailure: (String) -> Unit
    )

    fun startCall(
        jsonPayload: String,
        onSuccess: (String, CallHost, CallOptionResponse?, CallParticipants) -> Unit,
        onError: (type: String, message: String) -> Unit
    )

    fun createCall(
        ids: List<String>,
        option: CallOptions,
        success: (String, CallHost, CallOptionResponse?, CallParticipants) -> Unit,
        onFailure: (type: String, message: String) -> Unit
    )

    fun joinChannel(
        id: String
    )

    /**
     * Both callbacks are nullable, so callers may send the call state without waiting for an
     * outcome.
     */
    fun sendCallState(
        remoteId: String,
        reason: CallEndReason,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?
    )

    fun listCalls(
        success: (List<ActiveCall>) -> Unit,
        onFailure: (String) -> Unit
    )
    fun refreshToken(
        id: String,
        success: () -> Unit,
        onFailure: (String) -> Unit
    )
    fun setObserver(
        eventListener: EventListener
    )
    /**
     * Takes a nullable token and user id and offers only a Boolean success callback, with no
     * failure path.
     */
    fun verifyUser(
        accessToken: String?,
        userId: String?,
        success: (Boolean) -> Unit
    )
    fun fetchUser(
        id: String,
        success: (CallClientUser) -> Unit,
        onFailure: (String) -> Unit,
    )
    fun removeTopics(
        topics: List<String>
    )
    /**
     * Returns nothing and takes no callbacks, so callers get no confirmation that the terms were
     * accepted.
     */
    fun acceptTerms(
        accessToken: String,
        terms: Array<TermItem>
    )
}
