/*
 * Callbacks that a subscriber's observers receive for stream arrival, state changes, errors, audio
 * and video enable or mute changes, and quality changes.
 */
package subscriber

interface SubscriberListener {

    /** The remote stream arrived: [Subscriber.peerId] now holds its media. */
    fun onStreamAdded(subscriber: Subscriber)

    fun onStateChanged(subscriber: Subscriber, state: SubscriberState)

    /**
     * The error arrives as a plain string, not a typed value.
     */
    fun onErrorReceived(subscriber: Subscriber, error: String)

    fun onVideoEnabled(subscriber: Subscriber, enabled: Boolean)

    fun onVideoMuted(subscriber: Subscriber, muted: Boolean)

    fun onAudioEnabled(subscriber: Subscriber, enabled: Boolean)

    fun onAudioMuted(subscriber: Subscriber, muted: Boolean)

    fun onQualityChanged(subscriber: Subscriber, preferredFramerate: Int, videoResolution: Int, videoBitrate: Int)
}
