/*
 * Converts a NotificationIncomingChatMessage to and from a structure of seven named fields: five
 * required strings, an optional nullable updated_at and a list of participant strings. serialize
 * writes each field at a fixed element index. deserialize reads elements in whatever order the
 * decoder reports them, keeps them in local variables until DECODE_DONE, and then builds the
 * message. The descriptor order, the when branches and the encode calls all rely on the same index
 * numbering, so they must be changed together. SerializerRegistry uses this object for event
 * version "2.0".
 */
package app.notification2

import chat2.NotificationIncomingChatMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object ChatMessageSerializer : KSerializer<NotificationIncomingChatMessage> {

    /**
     * The element order here fixes the indices 0 to 6 that both directions use, and the names are
     * the keys a format such as JSON reads and writes.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("NotificationIncomingChatMessage") {
            element<String>("message_id")
            element<String>("sender_id")
            element<String>("message_body")
            element<String>("channel_id")
            element<String>("created_at")
            // Marked optional, so an input without updated_at still decodes, with updatedAt left
            // null.
            element<String?>("updated_at", isOptional = true)
            element<List<String>>("participants")
        }

    override fun deserialize(decoder: Decoder): NotificationIncomingChatMessage {
        return decoder.decodeStructure(descriptor) {
            var messageId: String? = null
            var senderId: String? = null
            var body: String? = null
            var channelId: String? = null
            var createdAt: String? = null
            var updatedAt: String? = null
            var participants: List<String>? = null

            // decodeElementIndex returns the index of the next element present in the input, so
            // fields may arrive in any order. A key that appears twice overwrites the earlier
            // value.
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> {
                        messageId = decodeStringElement(descriptor, index)
                    }
                    1 -> {
                        senderId = decodeStringElement(descriptor, index)
                    }
                    2 -> {
                        body = decodeStringElement(descriptor, index)
                    }
                    3 -> {
                        channelId = decodeStringElement(descriptor, index)
                    }
                    4 -> {
                        createdAt = decodeStringElement(descriptor, index)
                    }
                    5 -> {
                        // The nullable wrapper accepts an explicit null as well as a string.
                        updatedAt = decodeNullableSerializableElement(descriptor, index, String.serializer().nullable)
                    }
                    6 -> {
                        participants = decodeSerializableElement(descriptor, index, ListSerializer(String.serializer()))
                    }
                    DECODE_DONE -> break
                    else -> throw SerializationException("Unexpected index $index")
                }
            }

            // Any required field that never arrived is still null here, so its !! throws
            // NullPointerException instead of a SerializationException. Only updatedAt may be
            // missing.
            NotificationIncomingChatMessage(
                messageId!!,
                senderId!!,
                body!!,
                channelId!!,
                createdAt!!,
                updatedAt,
                participants!!
            )
        }
    }

    override fun serialize(encoder: Encoder, value: NotificationIncomingChatMessage) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.message_id)
            encodeStringElement(descriptor, 1, value.sender_id)
            encodeStringElement(descriptor, 2, value.message_body)
            encodeStringElement(descriptor, 3, value.channel_id)
            encodeStringElement(descriptor, 4, value.created_at)
            // Paired with the nullable read, so a null updated_at is written out and read back as
            // null.
            encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.updated_at)
            encodeSerializableElement(descriptor, 6, ListSerializer(String.serializer()), value.participants)
        }
    }
}
