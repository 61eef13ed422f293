/*
 * The receiver is a nullable String, so raw server state converts without a prior null check, and
 * each listed literal picks a specific ActiveStatus member.
 */
package app.networking.models

import call.participant.ParticipantStatus

/**
 * Maps a server-side call state string to a participant status.
 */
fun String?.toCallState(): ParticipantStatus {
    // Matching is exact and case-sensitive, so null or any unlisted string, such as "Ringing" in
    // capitals, reaches the else branch, and both disconnect strings give Failed.
    return when (this) {
        "dialing_user_disconnected" -> ParticipantStatus.ActiveStatus.Failed
        "switching_user_timeout" -> ParticipantStatus.ActiveStatus.Disconnected
        "answered" -> ParticipantStatus.ActiveStatus.Ringing
        "ringing" -> ParticipantStatus.ActiveStatus.Declined
        "calling_user_disconnected" -> ParticipantStatus.ActiveStatus.Failed
        else -> ParticipantStatus.ActiveStatus
    }
}
