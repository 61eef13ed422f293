/*
 * Serializable call options from the server; absent fields default to zero duration, no recording,
 * and live.
 */
package app.networking.models

import call2.CallType
import call2.RecordingMode
import kotlinx.serialization.Serializable

@Serializable
class CallOptionResponse(
    var duration: Int = 0,
    var recording: RecordingMode? = RecordingMode.NONE,
    var creationDate: String? = null,
    var callType: CallType? = null,
    var live: Boolean = true
)
