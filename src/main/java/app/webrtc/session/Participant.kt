/*
 * The contract for a room member: an id, a Stream, and switches that turn audio and video on or
 * off.
 */
package app.webrtc.session

import app.config.Stream

interface Participant {

    val id: String

    val isConnected: Boolean
        get() = peerId.videoMuted

    fun setVideoEnabled(enabled: Boolean)

    fun setAudioEnabled(enabled: Boolean)

    val peerId: Stream

}
