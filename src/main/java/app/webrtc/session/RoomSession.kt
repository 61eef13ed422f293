/*
 * Declares the operations on a room: connection state, media toggles, participants, peers, tracks
 * and listeners. Its companion registry hands out one Room per distinct token, creating it on
 * first request and returning the same instance afterwards.
 */
package app.webrtc.session

import app.config.Labeled
import app.config.Stream
import publication.api.Publication
import room.Room
import subscriber.Subscriber

interface RoomSession {
    fun getConnectionState(): ConnectionState

    fun setMediaEnabled(audio: Boolean?, video: Boolean?)

    fun getTracks(): List<Subscriber>

    companion object Registry {
        // The registry offers no removal, so every room created through getOrCreate stays listed
        // here.
        private var instances = mutableListOf<Room>()
        fun getOrCreate(token: RoomToken): RoomSession {
            // This is a linear search that compares each room's getRoomConfig() with the token by
            // equality. Asking twice with an equal token returns the same Room; a new token
            // creates a Room and stores it.
            var instance = instances.find { it.getRoomConfig() == token }
            if (instance == null) {
                instance = Room(token)
                instances.add(instance)
            }
            return instance
        }
        // Lists every room that getOrCreate has created, in creation order.
        fun getAll(): List<RoomSession> {
            return instances
        }
    }

    fun withoutListener(listener: SessionEvents): RoomSession

    fun withListener(listener: SessionEvents): RoomSession

    fun getRoomInfo(): RoomInfo

    fun getPeerIds(): List<Stream>

    fun getParticipants(): List<Publication>

    fun removeParticipant(participant: Publication)

    fun addParticipant(participant: Labeled): Publication

    fun updateParticipant(participant: Publication)

    fun leave()

    fun reset()

    fun addTrack(subscriber: Subscriber)

    fun findTrack(stream: Stream): Subscriber?

    fun getTrack(stream: Stream): Subscriber

    fun getPeers(): List<Participant>

    fun getParticipant(stream: Stream): Publication?
}
