package networking.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoding goes through the companion, which picks the subclass from the JSON content.
 */
@Serializable(HandshakeMessage.Companion::class)
sealed class HandshakeMessage {
    /**
     * The shown subclasses default this to the tag the companion matches, such as "answer".
     */
    abstract val type: String

    /**
     * A missing or unknown "type" falls back to ManyToManyHandshake instead of failing.
     */
    companion object : JsonContentPolymorphicSerializer<HandshakeMessage>(HandshakeMessage::class) {
        // Picks the concrete message serializer from the JSON "type" field.
        override fun selectDeserializer(element: JsonElement): KSerializer<out HandshakeMessage> = when (element.jsonObject["type"]?.jsonPrimitive?.content) {
            "offer" -> OfferHandshake.serializer()
            "quality" -> QualityHandshakeMessage.serializer()
            "answer" -> AnswerHandshakeMessage.serializer()
            "candidate" -> CandidateHandshakeMessage.serializer()
            else -> ManyToManyHandshake.serializer()
        }
    }
}
