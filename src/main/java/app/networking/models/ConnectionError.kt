/*
 * Serializable error pairing a message string with a ResponseError payload.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
class ConnectionError(val message: String, val data: ResponseError)
