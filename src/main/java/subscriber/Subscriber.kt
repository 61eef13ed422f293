/*
 * Describes a subscription to a remote participant: its stream id, state and media options. Option
 * and observer changes return a Subscriber, so calls can be chained.
 */
package subscriber

import app.config.Stream
import app.webrtc.session.Participant
import app.options.MediaOptions

interface Subscriber : Participant {

    override val peerId: Stream

    val state: SubscriberState

    fun changeOptions(newOptions: MediaOptions): Subscriber

    val options: MediaOptions

    fun addObserver(listener: SubscriberListener): Subscriber

    fun removeObserver(listener: SubscriberListener): Subscriber
}
