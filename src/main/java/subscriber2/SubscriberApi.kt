package subscriber2

import app.config.Stream

/**
 * A [subscriber.Subscriber] that subscribes to one stream of the room: [subscribe] asks the room
 * for it, [unsubscribe] leaves it, [dispose] ends the subscriber for good.
 */
internal interface SubscriberApi : subscriber.Subscriber {

    /** The subscribed stream; replaced by the remote stream once it arrives. */
    var stream: Stream

    override val peerId: Stream
        get() = stream

    fun subscribe(): subscriber.Subscriber

    fun unsubscribe()

    fun dispose()
}
