package z8

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Works only with the Json format: other encoders or decoders fail the casts with
 * ClassCastException.
 */
object AnySerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    private fun resolveElement(element: JsonElement): JsonElement {
        // Primitive content, quoted when it is a string, is decoded again through the shared json instance. Other
        // elements pass through toElement and fall back to the element itself.
        return when (element) {
            is JsonPrimitive -> {
                json.decodeFromString(
                    JsonElement.serializer(),
                    if (element.isString) element.content.quote() else element.content
                )
            }
            else -> element.toElement() ?: element
        }
    }

    override fun deserialize(decoder: Decoder): Any {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return resolveElement(element)
    }

    override fun serialize(encoder: Encoder, value: Any) {
        (encoder as JsonEncoder).encodeJsonElement(value.toElement() ?: return)
    }
}

/**
 * This text as a JSON string literal, in quotes and escaped.
 */
private fun String.quote(): String = JsonPrimitive(this).toString()
