/*
 * Decodes the token at construction: MIME Base64, then JSON into TokenDetails, from which url and
 * socketPath are derived; bad input throws here, and only the raw token is serialized.
 */
package app.webrtc.session

import java.util.Base64
import z8.JsonConverter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RoomToken(val token: String)
{
    @Serializable
    data class TokenDetails(
        val url: String? = null,
        val host: String,
        val signature: String,
        val socketPath: String? = null,
        val secure: Boolean,
        val tokenId: String
    )

    // Decoded from the token itself, so it is not part of the serialized form
    @Transient
    private val tokenDetails = JsonConverter.json.decodeFromString(TokenDetails.serializer(), Base64.getMimeDecoder().decode(token.encodeToByteArray()).decodeToString())

    val url = tokenDetails.url ?: (if ( tokenDetails.secure ) "https://" else "http://") + tokenDetails.host
    private val host = tokenDetails.host
    private val signature = tokenDetails.signature
    /**
     * Null or blank paths yield null; "/rtc" yields "/rtc/socket.io".
     */
    val socketPath = tokenDetails.socketPath.takeIf { it != null && !it.isBlank() }?.let { "$it/socket.io" }
    private val secure = tokenDetails.secure
    private val tokenId = tokenDetails.tokenId
}
