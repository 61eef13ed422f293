/*
 * Serializable candidate with a line index, media id and nullable text; EndCandidate is a fixed
 * singleton value.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal open class LicodeCandidate(
    val sdpMLineIndex: Int,
    val sdpMid: String,
    val candidate: String?
) {

    override fun toString(): String {
        return "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
    }

    /**
     * Singleton with index 0 and "end" as both sdpMid and candidate.
     */
    object EndCandidate : LicodeCandidate(0, "end", "end")
}
