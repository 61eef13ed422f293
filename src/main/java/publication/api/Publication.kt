/*
 * Describes a published participant: its capturer can be swapped, listeners added or removed, and
 * its options, state, capturer and stream read.
 */
package publication.api

import capture.Capturer
import app.config.Stream
import app.options.MediaMuteOptions
import app.options.MediaOptions
import app.webrtc.session.Participant

interface Publication : Participant {

    /**
     * Returns a Publication, so calls can be chained.
     */
    fun setCapturer(capturer: Capturer, options: MediaMuteOptions? = null): Publication

    fun addObserver(b: PublicationListener): Publication

    fun removeObserver(b: PublicationListener): Publication

    val options: MediaOptions

    val state: PublisherState

    val capturer: Capturer?

    val stream: Stream

}
