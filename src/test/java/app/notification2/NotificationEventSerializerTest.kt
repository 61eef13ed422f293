/*
 * Encodes a NotificationResponse with version "3.0" and a null third field to JSON with kotlinx,
 * decodes it back, and expects an equal object.
 */
package app.notification2

import chat2.NotificationResponse
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationEventSerializerTest {

    @Test
    fun aResponseOfAnUnregisteredVersionReadsBackAsWritten() {
        val response = NotificationResponse("message_added", "3.0", null)
        assertEquals(response, Json.decodeFromString(NotificationResponse.serializer(), Json.encodeToString(NotificationResponse.serializer(), response)))
    }
}
