/*
 * Reads and writes a NotificationResponse envelope made of an event name, an event version and a
 * message payload. The payload serializer is chosen by looking up the version in
 * SerializerRegistry. Versions without an entry go through EmptyChatMessageSerializer, so their
 * data decodes as null. Because the lookup uses the version read so far, event_version must come
 * before data in the input. If data comes first, the lookup runs with a null key and the empty
 * serializer is used.
 */
package app.notification2

import chat2.NotificationIncomingChatMessage
import chat2.NotificationResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object NotificationEventSerializer : KSerializer<NotificationResponse> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("NotificationIncomingChatMessage") {
            element<String>("event")
            element<String>("event_version")
            element<NotificationIncomingChatMessage>("data")
        }

    override fun deserialize(decoder: Decoder): NotificationResponse =
        decoder.decodeStructure(descriptor) {
            var event: String? = null
            var eventVersion: String? = null
            var data: NotificationIncomingChatMessage? = null

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> {
                        event = decodeStringElement(descriptor, index)
                    }
                    1 -> {
                        eventVersion = decodeStringElement(descriptor, index)
                    }
                    2 -> {
                        // the payload format depends on the event version
                        val serializer = SerializerRegistry.serializers[eventVersion]
                        data = if (serializer != null) {
                            decodeSerializableElement(descriptor, index, serializer)
                        } else {
                            decodeSerializableElement(descriptor, index, EmptyChatMessageSerializer)
                        }
                    }
                    DECODE_DONE -> break
                    else -> throw SerializationException("Unexpected index $index")
                }
            }

            // event and event_version are required, and a missing one makes !! throw
            // NullPointerException. data may be null for unregistered versions.
            NotificationResponse(
                event!!,
                eventVersion!!,
                data
            )
        }

    override fun serialize(encoder: Encoder, value: NotificationResponse) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.event)
            encodeStringElement(descriptor, 1, value.event_version)
            // The encoder side follows the same choice. For a registered version, data must be
            // non-null or !! throws. For an unregistered version, an empty structure is written
            // whatever data holds.
            val serializer = SerializerRegistry.serializers[value.event_version]
            if (serializer != null) {
                encodeSerializableElement(descriptor, 2, serializer, value.data!!)
            } else {
                encodeSerializableElement(descriptor, 2, EmptyChatMessageSerializer, value.data)
            }
        }
    }
}
