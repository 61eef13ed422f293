/*
 * Serializable ErrorResponse with every constructor argument fixed, so each instance reports the
 * same timeout.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal class TimeoutErrorResponse : ErrorResponse(
    "Server response timed out!!",
    "",
    ErrorReason("Server response timed out!!", "-99", "", "")
) {
    companion object
}
