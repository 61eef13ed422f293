package listeners

import app.config.Stream

/**
 * Told when a peer connection adds the remote media stream to a [Stream] or removes it.
 */
interface StreamObserver {

    fun onStreamAdded(stream: Stream)

    fun onStreamRemoved(stream: Stream)
}
