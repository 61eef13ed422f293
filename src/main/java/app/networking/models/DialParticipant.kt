/*
 * Serializable participant identified by a nested user alias; status may be null, and a missing
 * status decodes to its default.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
class DialParticipant(
    val user: User,
    val status: String? = ""
) {
    @Serializable
    class User(
        val userAlias: String
    )
}
