/*
 * Serializable socket endpoint parts; query and path have defaults, and url starts empty.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class DialingHost(
    val url: String = "",
    val query: String = "api-version=2.1.0",
    val path: String = "/sdk/socket"
)
