/*
 * The callback contract a room session uses to report joining and leaving, connection state
 * changes, participants, tracks, peers, resets and error messages. Listeners are attached or
 * detached through RoomSession.withListener and withoutListener.
 */
package app.webrtc.session

import app.config.Stream
import publication.api.Publication
import subscriber.Subscriber

interface SessionEvents {
    fun onJoinedRoom(currentParticipant: Participant, roomId: String, sessionId: String)
    fun onConnectionStateChanged(newState: ConnectionState)
    fun onParticipantAdded(participant: Publication)
    fun onParticipantUpdated(participant: Publication)
    fun onTrackAdded(track: Subscriber)
    fun onTrackUpdated(track: Subscriber)
    fun onError(message: String)
    fun onRoomLeft()
    fun onPeerDisconnected(peerId: Stream)
    fun onParticipantLeft(participant: Participant);
    fun onReset()
    fun onDisconnected()
    fun onParticipantRemoved(participant: Publication)
    fun onPeerReady(peerId: Stream)
    fun onTrackRemoved(track: Subscriber)
    fun onPeerConnected(peerId: Stream)
}
