package app.options

/**
 * Mute state of a stream's audio and video, sent with a publish or subscribe.
 */
data class MediaMuteOptions(val audioMuted: Boolean = false, val videoMuted: Boolean = false)
