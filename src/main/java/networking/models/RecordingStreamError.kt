/*
 * Internal serializable error record: error, message, and the published stream it concerns.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordingStreamError(
    val error: String,
    val message: String,
    val stream: PublishedStreamDescription,
)
