/*
 * Bridges org.json JSONArray and kotlinx JSON by round-tripping through text in both directions.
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
import org.json.JSONArray

object JSONArraySerializer : KSerializer<JSONArray> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JSONArray")

    override fun deserialize(decoder: Decoder): JSONArray {
        // Any JSON element is decoded, but JSONArray parsing throws JSONException unless the text
        // is an array.
        return JSONArray(
            (decoder as JsonDecoder).decodeJsonElement().toString()
        )
    }

    override fun serialize(encoder: Encoder, value: JSONArray) {
        val jsonEncoder = encoder as JsonEncoder
        jsonEncoder.encodeJsonElement(
            jsonEncoder.json.parseToJsonElement(value.toString())
        )
    }
}
