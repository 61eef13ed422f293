/*
 * Notification event with its version and optional chat message data, serialized by
 * NotificationEventSerializer.
 */
package chat2

import app.notification2.NotificationEventSerializer
import kotlinx.serialization.Serializable

@Serializable(with = NotificationEventSerializer::class)
data class NotificationResponse(
        val event: String,
        val event_version: String,
        val data: NotificationIncomingChatMessage?
)
