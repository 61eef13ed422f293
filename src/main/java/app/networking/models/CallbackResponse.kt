/*
 * Serializable payload with optional private data, resolved by a contextual serializer at runtime,
 * and an optional ResponseError.
 */
package app.networking.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class CallbackResponse(
    @Contextual private val data: Any? = null,
    private val error: ResponseError? = null
)
