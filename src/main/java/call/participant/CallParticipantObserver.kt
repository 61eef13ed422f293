/*
 * Callbacks fired when a participant's call type or status changes within a call.
 */
package call.participant

import call2.Call2
import call2.CallType

interface CallParticipantObserver {
    fun onParticipantCallTypeChanged(call: Call2, participant: CallParticipant, callType: CallType)
    fun onParticipantStatusChanged(call: Call2, participant: CallParticipant)
}
