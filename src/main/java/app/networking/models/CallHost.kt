/*
 * Serializable call host: an optional JWT plus URL, private query and path strings.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
class CallHost(
    var jwt: String? = null,
    var url: String = "",
    private var query: String = "",
    var path: String = ""
)
