/*
 * Handles message payloads whose event version has no registered format: it reads any such payload
 * as null and writes an empty structure, using a descriptor with no elements.
 * NotificationEventSerializer falls back to it when SerializerRegistry has no entry for the
 * version.
 */
package app.notification2

import chat2.NotificationIncomingChatMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object EmptyChatMessageSerializer : KSerializer<NotificationIncomingChatMessage?> {

    /**
     * Opens and closes the structure without reading any element, then returns null whatever the
     * input held.
     */
    override fun deserialize(decoder: Decoder): NotificationIncomingChatMessage? =
        decoder.decodeStructure(descriptor) {
            return@decodeStructure null
        }

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("NotificationIncomingChatMessage")

    /**
     * The value is ignored, so even a non-null message produces an empty structure.
     */
    override fun serialize(encoder: Encoder, value: NotificationIncomingChatMessage?) {
        // Writes an empty structure, which deserialize reads back as null.
        encoder.encodeStructure(descriptor) {}
    }
}
