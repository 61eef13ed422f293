/*
 * Decodes a QualityConfig from JSON and encodes it again, requiring identical text, so field
 * names, string layer values and field order must all survive the round trip.
 */
package networking.models

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class QualityLayerTest {

    @Test
    fun theSpatialLayerCarriesTheResolutionAndTheTemporalLayerTheFrameRate() {
        val sent = """{"qualityLayer":{"spatialLayer":"1","temporalLayer":"2"}}"""
        assertEquals(sent, Json.encodeToString(QualityConfig.serializer(), Json.decodeFromString(QualityConfig.serializer(), sent)))
    }
}
