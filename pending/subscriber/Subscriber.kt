package subscriber

import app.config.Stream
import app.webrtc.session.Participant
import media.MediaOptions

interface Subscriber : Participant {

    override val peerId: Stream

    val state: SubscriberState

    /**
     * Returns a Subscriber so configuration calls can be chained.
     */
    fun withOptions(options: MediaOptions): Subscriber

    val options: MediaOptions

    fun withListener(listener: SubscriberListener): Subscriber

    fun withDefaultListener(listener: SubscriberListener): Subscriber
}
