package app.call.device

import subscriber.Subscriber
import subscriber.SubscriberListener
import subscriber.SubscriberState

/**
 * The capture and subscription helpers that the call screen calls as an object.
 */
internal object CaptureUtils {

    /**
     * Calls [callback] once the subscriber's stream is there: at once when the subscriber is
     * already subscribed with its media stream, else when its stream is added. Later changes are
     * not reported.
     */
    fun onSubscriberReady(subscriber: Subscriber, callback: () -> Unit): Subscriber {
        if (subscriber.state == SubscriberState.SUBSCRIBED && subscriber.peerId.hasMediaStream) {
            callback()
            return subscriber
        }
        return subscriber.addObserver(object : SubscriberListener {
            override fun onStreamAdded(subscriber: Subscriber) {
                subscriber.removeObserver(this)
                callback()
            }

            override fun onStateChanged(subscriber: Subscriber, state: SubscriberState) = Unit
            override fun onErrorReceived(subscriber: Subscriber, error: String) = Unit
            override fun onVideoEnabled(subscriber: Subscriber, enabled: Boolean) = Unit
            override fun onVideoMuted(subscriber: Subscriber, muted: Boolean) = Unit
            override fun onAudioEnabled(subscriber: Subscriber, enabled: Boolean) = Unit
            override fun onAudioMuted(subscriber: Subscriber, muted: Boolean) = Unit
            override fun onQualityChanged(subscriber: Subscriber, preferredFramerate: Int, videoResolution: Int, videoBitrate: Int) = Unit
        })
    }
}
