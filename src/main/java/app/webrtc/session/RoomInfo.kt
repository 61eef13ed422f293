/*
 * Holds a room's route type, its ids and, optionally, the ICE servers mapped for the WebRTC peer
 * connection.
 */
package app.webrtc.session

import app.peerconnection.IceServerMapper
import networking.models.IceServer
import org.webrtc.PeerConnection

data class RoomInfo(
    val roomType: RouteType,
    val roomId: String?,
    val sessionId: String?,
) {

    /**
     * This is declared outside the primary constructor, so the data class's equals, hashCode,
     * toString and copy ignore it. A copy always starts with null here, and only the secondary
     * constructor fills it.
     */
    var iceServers: List<PeerConnection.IceServer>? = null
        private set

    constructor(
        servers: ArrayList<IceServer>?,
        roomType: RouteType,
        roomId: String?,
        sessionId: String?,
    ) : this(roomType, roomId, sessionId) {
        this.iceServers = IceServerMapper.toIceServers(servers)
    }
}
