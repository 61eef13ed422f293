/*
 * Serializable dial result holding an optional room alias and host.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class DialActionResponse(
    var roomAlias: String? = null,
    var callHost: CallHost? = null,
)
