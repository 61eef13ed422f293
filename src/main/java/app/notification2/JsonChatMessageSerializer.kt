/*
 * Reads and writes a NotificationIncomingChatMessage in a four-field layout. message_id,
 * channel_id and created_at are packed into one JSON string under "attributes" and parsed with
 * org.json's JSONObject. deserialize collects the four elements in any order, then pulls the three
 * values out of the parsed attributes. updated_at is not carried, so it is always null after
 * decoding. serialize builds the attributes string with JSONObject.put and writes the other fields
 * directly. SerializerRegistry uses this object for event version "1.0".
 */
package app.notification2

import chat2.NotificationIncomingChatMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import org.json.JSONObject

object JsonChatMessageSerializer : KSerializer<NotificationIncomingChatMessage> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("NotificationIncomingChatMessage") {
            element<String>("attributes")
            element<String>("sender")
            element<String>("body")
            element<List<String>>("participants")
        }

    override fun deserialize(decoder: Decoder): NotificationIncomingChatMessage =
        decoder.decodeStructure(descriptor) {
            var messageAttributes: JSONObject? = null
            var senderId: String? = null
            var body: String? = null
            var participants: List<String>? = null

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> {
                        val attributes = decodeStringElement(descriptor, index)
                        // JSONObject throws JSONException when the text is not a JSON object, and
                        // that exception leaves deserialize unchanged.
                        messageAttributes = JSONObject(attributes)
                    }
                    1 -> {
                        senderId = decodeStringElement(descriptor, index)
                    }
                    2 -> {
                        body = decodeStringElement(descriptor, index)
                    }
                    3 -> {
                        participants = decodeSerializableElement(descriptor, index, ListSerializer(String.serializer()))
                    }
                    DECODE_DONE -> break
                    else -> throw SerializationException("Unexpected index $index")
                }
            }

            // Throws NullPointerException if no attributes element arrived. The other required
            // fields are checked the same way when the message is built.
            val attributes = messageAttributes!!
            // optString returns an empty string for a missing key, so these three values are never
            // null. For example, attributes {"message_id":"m1"} decode with channelId and
            // createdAt set to "".
            val messageId = attributes.optString("message_id")
            val channelId: String = attributes.optString("channel_id")
            val createdAt = attributes.optString("created_at")

            NotificationIncomingChatMessage(
                messageId!!,
                senderId!!,
                body!!,
                channelId,
                createdAt!!,
                null,
                participants!!
            )
        }

    override fun serialize(encoder: Encoder, value: NotificationIncomingChatMessage) {
        encoder.encodeStructure(descriptor) {
            // A message with id "m1", channel "c1" and created_at "t1" becomes one string holding
            // a JSON object with those three keys; updated_at is dropped.
            encodeStringElement(descriptor, 0, JSONObject().put("message_id", value.message_id)
                .put("channel_id", value.channel_id).put("created_at", value.created_at).toString())
            encodeStringElement(descriptor, 1, value.sender_id)
            encodeStringElement(descriptor, 2, value.message_body)
            encodeSerializableElement(descriptor, 3, ListSerializer(String.serializer()), value.participants)
        }
    }
}
