/*
 * Serializable error details where code and message are required and reason defaults to null.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorReason(
    val shortDescription: String?,
    val code: String,
    val message: String,
    val reason: String? = null
) {

    override fun toString(): String {
        // Nulls print as text: code 401, message Denied and no optional fields give "401 Denied
        // null null".
        return "${code} ${message} ${shortDescription} ${reason}"
    }
}
