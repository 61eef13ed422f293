/*
 * Serializable value pairing a stream id with an error text and a StreamType; equality, hashing
 * and toString all use these three fields.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class PubSubFailureMessage(
    val streamId: String,
    val error: String,
    private val type: StreamType
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PubSubFailureMessage) return false

        if (streamId != other.streamId) return false
        if (error != other.error) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds as 31*(31*streamId.hash + error.hash) + type.hash, with Int overflow simply
        // wrapping.
        var result = streamId.hashCode()
        result = 31 * result + error.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "PubSubFailure(streamId=$streamId, error=$error, type=$type)"
    }
}
