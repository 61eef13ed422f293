/*
 * Declares the callbacks a SwitchboardObserver receives for client events, carrying plain values
 * or networking models. No callback has a default body, so implementers must supply all of them.
 */
package app.calls

import app.networking.models.ActiveCall
import app.networking.models.CallClientCompanyDetails
import app.networking.models.CallClientConnectedUser
import app.networking.models.CallClientUser
import app.socket.SwitchboardObserver
import call2.Call2
import java.util.Date
import call.participant.ParticipantStatus

interface ClientListener : SwitchboardObserver {
    fun onAuthResult(
        name: String,
        token: String,
        status: ParticipantStatus,
    )

    fun onConnected(
        name: String,
        token: String,
    )

    fun onStatusChanged(user: CallClientUser)
    fun onMessageReceived(
        name: String,
        text: String,
        reason: Call2.CallEndReason,
    )

    fun onItemsReceived(items: List<ActiveCall>)
    fun onTimeUpdated(time: Date)
    fun onUserRemoved(
        name: String,
        id: String,
    )

    /**
     * Takes the same parameters as onMessageReceived, so implementers can tell the two apart only
     * by which callback fires.
     */
    fun onMessageUpdated(
        name: String,
        text: String,
        reason: Call2.CallEndReason,
    )

    /**
     * Accepts any ChatException subtype, including TermsException with its attached terms.
     */
    fun onError(error: ChatException)
    fun onSessionChanged(
        connectedUser: CallClientConnectedUser,
        details: CallClientCompanyDetails,
    )
}
