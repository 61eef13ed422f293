/*
 * Serializable response with a required roomAlias; userAlias and reason default to null when
 * absent.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
class StopDialResponse(
    val roomAlias: String,
    val userAlias: String? = null,
    val reason: String? = null
)
