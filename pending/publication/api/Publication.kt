package publication.api

import app.capture.Capturer
import app.config.Labeled
import app.options.MediaMuteOptions
import app.options.MediaOptions
import app.webrtc.session.Participant

interface Publication : Participant {

    /**
     * Returns a Publication for the given capturer; options default to null.
     */
    fun copyWith(capturer: Capturer, options: MediaMuteOptions? = null): Publication

    /**
     * Returns a Publication, so calls can be chained.
     */
    fun addListener(listener: PublicationListener): Publication

    fun removeListener(listener: PublicationListener): Publication

    fun getOptions(): MediaOptions

    fun getState(): PublisherState

    fun getRoom(): Capturer

    override fun getStream(): Labeled

}
