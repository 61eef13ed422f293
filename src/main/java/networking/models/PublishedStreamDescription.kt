package networking.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import z8.toElement

/**
 * A stream as the room signalling describes it: sent with `publish` and `subscribe`, received in
 * the join reply and with `onAddStream`. `audio`, `video` and `data` are `true`/`false` or an
 * object of options.
 */
@Serializable
internal class PublishedStreamDescription(
    @SerialName("id")
    var streamId: String? = null,
    var state: String? = null,
    var audio: JsonElement? = null,
    var video: JsonElement? = null,
    var data: JsonElement? = null,
    var attributes: Map<String, @Serializable(AttributeValueSerializer::class) Any>? = null,
) {
    var screen: Boolean = false
    var broadcast: Boolean = false
    var audioMuted: Boolean = false
    var videoMuted: Boolean = false
    var simulcast: SimulcastSpatialLayers? = null

    /** An absent or `false` audio means the stream carries none. */
    val hasAudio: Boolean
        get() = audio.isOn()

    val hasVideo: Boolean
        get() = video.isOn()

    private fun JsonElement?.isOn(): Boolean =
        this != null && this != JsonNull && (this as? JsonPrimitive)?.booleanOrNull != false
}

/**
 * Attribute values: strings and booleans decode as themselves, anything else stays a
 * [JsonElement]; values are encoded through [toElement].
 */
internal object AttributeValueSerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): Any {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        if (element !is JsonPrimitive || element is JsonNull) return element
        return if (element.isString) element.content else element.booleanOrNull ?: element
    }

    override fun serialize(encoder: Encoder, value: Any) {
        (encoder as JsonEncoder).encodeJsonElement(value.toElement() ?: JsonNull)
    }
}
