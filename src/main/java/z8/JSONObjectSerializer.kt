/*
 * Bridges org.json JSONObject and kotlinx JSON by round-tripping through text in both directions.
 * It works only with JSON encoders and decoders, since any other kind fails the casts.
 */
package z8

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import org.json.JSONObject

object JSONObjectSerializer : KSerializer<JSONObject> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JSONObject")

    override fun deserialize(decoder: Decoder): JSONObject {
        // JSONObject parsing throws JSONException unless the decoded element is an object.
        return JSONObject(
            (decoder as JsonDecoder).decodeJsonElement().toString()
        )
    }

    override fun serialize(encoder: Encoder, value: JSONObject) {
        val jsonEncoder = encoder as JsonEncoder
        jsonEncoder.encodeJsonElement(
            jsonEncoder.json.parseToJsonElement(value.toString())
        )
    }
}
