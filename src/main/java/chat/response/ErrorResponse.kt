/*
 * Serializable error payload whose toString renders "user: message | error"; only message is
 * publicly readable.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal open class ErrorResponse(
    val message: String,
    private val user: String,
    private val error: ErrorReason
) {
    override fun toString(): String {
        return "$user: $message | $error"
    }
}
