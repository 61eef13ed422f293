/*
 * Serializable ringing state for a room alias; the state defaults to "ringing".
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class RingingResponse(
    val roomAlias: String,
    val state: String = "ringing"
)
