/*
 * Gives the view ids of the call, consent and chat screens Kotlin names; each constant is the R.id
 * value itself and is inlined where it is used, so a changed id needs its callers rebuilt.
 */
package resources

/**
 * View and item type ids of the call, consent and chat screens.
 */
object ResourceIds {
    /** Item types of the stream list. */
    const val featured_stream_item = R.id.featured_stream_item
    const val stream_view = R.id.stream_view

    /**
     * Ids of the views inside a stream item, each looked up separately.
     */
    const val video = R.id.video
    const val stream_item_wrapper = R.id.stream_item_wrapper
    const val user_image = R.id.user_image
    const val fading_view = R.id.fading_view
    const val user_info = R.id.user_info
    const val calmevo_back_button = R.id.calmevo_back_button
    const val calmevo_fullscreen_action_button = R.id.calmevo_fullscreen_action_button
    const val call_user_status = R.id.call_user_status

    const val answerCallHelperText = R.id.answerCallHelperText
    const val recordingAnchorView = R.id.recordingAnchorView

    /**
     * The consent widget and its accept and decline buttons are three separate ids.
     */
    const val consentAgreementWidget = R.id.consentAgreementWidget
    const val acceptButton = R.id.acceptButton
    const val declineButton = R.id.declineButton

    const val messageTextView = R.id.messageTextView
}
