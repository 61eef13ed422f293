package publication.api

/**
 * Every callback passes the publication that raised it, so one listener can serve several
 * publications.
 */
interface PublicationListener {

    fun onError(
        publication: Publication,
        error: String,
    )

    fun onPublished(publication: Publication)

    fun onStateChanged(
        publication: Publication,
        state: PublisherState,
    )

    fun onAudioMuteChanged(
        publication: Publication,
        muted: Boolean,
    )

    fun onVideoMuteChanged(
        publication: Publication,
        muted: Boolean,
    )

    /** Whether media is being sent: true while a peer connection negotiates, false once none does. */
    fun updateMediaState(
        publication: Publication,
        active: Boolean,
    )

    fun onScreenShareChanged(
        publication: Publication,
        screenShare: Boolean,
    )

}
