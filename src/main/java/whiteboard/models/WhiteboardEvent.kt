/*
 * Serializable whiteboard event: a name plus optional JSON data, whose serializer is resolved
 * contextually by the format.
 */
package whiteboard.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class WhiteboardEvent(
    val eventName: String,
    @Contextual
    val data: JsonObject? = null,
)
