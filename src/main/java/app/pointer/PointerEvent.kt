/*
 * Pairs a pointer position on a stream with its call and requester.
 */
package app.pointer

import call.participant.CallParticipant
import call2.Call2

data class PointerEvent(val call: Call2, val requester: CallParticipant, val streamId: String, val pointerPosition: PointerPosition)
