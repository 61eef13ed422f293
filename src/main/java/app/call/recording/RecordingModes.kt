/*
 * Two-way mapping between call2 RecordingMode and call.RecordingType: NONE to NONE, ON_CONNECT to
 * AUTOMATIC, ON_DEMAND to MANUAL. Each function is the inverse of the other.
 */
package app.call.recording

import call.RecordingType
import call2.RecordingMode as RecordingOption

internal fun RecordingOption.toRecordingMode() = when (this) {
    RecordingOption.NONE -> RecordingType.NONE
    RecordingOption.ON_CONNECT -> RecordingType.AUTOMATIC
    RecordingOption.ON_DEMAND -> RecordingType.MANUAL
}

internal fun RecordingType.toRecordingOption() = when (this) {
    RecordingType.AUTOMATIC -> RecordingOption.ON_CONNECT
    RecordingType.MANUAL -> RecordingOption.ON_DEMAND
    RecordingType.NONE -> RecordingOption.NONE
}
