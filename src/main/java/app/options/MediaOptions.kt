package app.options

/**
 * What a publisher sends or a subscriber receives: audio and video, and the mute state to start
 * with when [muteOptions] is set.
 */
class MediaOptions(var audio: Boolean = true, var video: Boolean = true) {

    /** The mute state to apply to the stream; null leaves the stream's flags as they are. */
    var muteOptions: MediaMuteOptions? = null

    override fun toString(): String = "MediaOptions(audio=$audio, video=$video, muteOptions=$muteOptions)"
}
