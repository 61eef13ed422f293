/*
 * Serializable payload holding one message string, private so outside code cannot read it
 * directly.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
data class TokenExpiredEvent(
    private val message: String
) {
    companion object
}
