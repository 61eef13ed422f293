/*
 * Adapts a Boolean callback so every call-state change re-syncs the presenter's featured
 * visibility with hasFeaturedStreams.
 */
package app.call.ui

internal class CallStateChangeAction(
    private val presenter: CallStreamsPresenter
) : (Boolean) -> Unit {

    override fun invoke(isInCall: Boolean) = onStateChanged(isInCall)

    private fun onStateChanged(isInCall: Boolean) {
        // The isInCall flag plays no part; the result depends only on the presenter's current
        // streams.
        presenter.updateFeaturedVisibility(hasFeaturedStreams(presenter))
    }
}
