/*
 * Maps an event version string to its payload serializer: "1.0" to the JSON-attributes layout and
 * "2.0" to the flat seven-field layout.
 */
package app.notification2

import chat2.NotificationIncomingChatMessage
import kotlinx.serialization.KSerializer

object SerializerRegistry {
    val serializers: HashMap<String, KSerializer<NotificationIncomingChatMessage>> =
        hashMapOf(
            "1.0" to JsonChatMessageSerializer,
            "2.0" to ChatMessageSerializer
        )
}
