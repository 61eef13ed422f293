/*
 * Serializable pair of nullable date strings that logDeprecation parses as timestamps.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class ClientSupportDetails(
    val deprecationDate: String?,
    val endOfSupportDate: String?
)
