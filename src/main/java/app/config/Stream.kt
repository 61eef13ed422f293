/*
 * Holds the state of one call media stream: an id, an optional WebRTC MediaStream, its user, and
 * flags for audio, video, data, screenshare and broadcast. Mute requests go through muteAudio and
 * muteVideo. These refuse when the stream lacks that kind of media, or when the parent is muted
 * for it. Otherwise they call the apply methods, which post the track enable change to the core
 * thread and record the flag at once. Identity rests on streamId alone.
 */
package app.config

import z8.AsyncExecutor
import app.webrtc.session.RoomUser
import java.util.UUID
import org.webrtc.MediaStream

open class Stream(
    var parent: Stream? = null
) {
    /**
     * A random UUID by default. equals and hashCode use only this field, so a copy compares equal
     * to its source.
     */
    var streamId: String = UUID.randomUUID().toString()
    var mediaStream: MediaStream? = null
    var attributes: Map<String, Any>? = null
    var roomUser: RoomUser? = null

    val hasMediaStream
        get() = mediaStream != null

    var hasAudio: Boolean = true
    var hasVideo: Boolean = true
    var hasData: Boolean = false
    var audioMuted: Boolean = false
        private set
    var videoMuted: Boolean = false
        private set
    var screenshare: Boolean = false

    var broadcast: Boolean = false

    /**
     * Leaves mediaStream and parent null, so the apply calls here only set flags. The attributes
     * map is shared, not duplicated.
     */
    fun copy(): Stream {
        return Stream().let {
            it.streamId = streamId
            it.roomUser = roomUser
            it.screenshare = screenshare
            it.broadcast = broadcast
            it.applyAudioMuted(audioMuted)
            it.applyVideoMuted(videoMuted)
            it.attributes = attributes
            it.hasAudio = hasAudio
            it.hasVideo = hasVideo
            it.hasData = hasData
            it
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class must match, so a subclass instance never equals a plain Stream with the
        // same id.
        if (javaClass != other?.javaClass) return false

        other as Stream

        if (streamId != other.streamId) return false

        return true
    }

    override fun hashCode(): Int {
        return streamId.hashCode()
    }

    override fun toString(): String {
        return "Stream(" +
            "streamId='$streamId', " +
            "attributes=$attributes, " +
            "roomUser=$roomUser, " +
            "hasAudio=$hasAudio, " +
            "hasVideo=$hasVideo, " +
            "hasData=$hasData, " +
            "isBroadcast=$broadcast " +
            "isScreenshare=$screenshare " +
            "isAudioMuted=$audioMuted, " +
            "isVideoMuted=$videoMuted)"
    }

    /**
     * Returns true only when the change was applied. With hasAudio true and the parent
     * audio-muted, both muting and unmuting return false and leave state unchanged.
     */
    fun muteAudio(mute: Boolean): Boolean =
        if (!hasAudio) {
            false
        } else if (parent?.audioMuted == true) {
            false
        } else {
            applyAudioMuted(mute)
            true
        }

    fun applyAudioMuted(muted: Boolean) {
        AsyncExecutor.runOnCoreThread {
            mediaStream?.audioTracks?.forEach { track ->
                track?.setEnabled(!muted)
            }
        }
        // Set right away, while the track change runs later on the core thread, so the flag can
        // lead the tracks.
        audioMuted = muted
    }

    fun muteVideo(mute: Boolean): Boolean =
        if (!hasVideo) {
            false
        } else if (parent?.videoMuted == true) {
            false
        } else {
            applyVideoMuted(mute)
            true
        }

    fun applyVideoMuted(muted: Boolean) {
        AsyncExecutor.runOnCoreThread {
            mediaStream?.videoTracks?.forEach { track ->
                track?.setEnabled(!muted)
            }
        }
        videoMuted = muted
    }
}
