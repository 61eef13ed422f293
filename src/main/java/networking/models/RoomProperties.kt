/*
 * Holds room details decoded by kotlinx.serialization, mapping the wire keys id, defaultVideoBW
 * and maxVideoBW onto renamed properties; each field defaults to null, so absent keys decode as
 * null.
 */
package networking.models

import app.webrtc.session.RouteType as RoomType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RoomProperties(
    @SerialName("id")
    val roomId: String? = null,
    @SerialName("defaultVideoBW")
    private val defaultVideoBandwidth: Int? = null,
    @SerialName("maxVideoBW")
    private val maxVideoBandwidth: Int? = null,
    val clientId: String? = null,
    val sessionId: String? = null,
    val iceServers: ArrayList<IceServer>? = null,
    var streams: ArrayList<PublishedStreamDescription>? = null,
) {
    /**
     * Not a constructor parameter, so it stays null unless decoded; null and false both yield
     * ROUTED below.
     */
    private val p2p: Boolean? = null

    // Always derived from p2p: relay for peer-to-peer rooms, routed otherwise.
    var type: RoomType? = null
        get() = if (p2p == true) RoomType.RELAY else RoomType.ROUTED
        private set
}
