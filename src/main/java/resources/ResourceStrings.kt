package resources

/**
 * String resources read by the library's screens, notifications and errors.
 */
object ResourceStrings {
    const val generic_error = R.string.generic_error
    const val common_btn_cancel = R.string.common_btn_cancel
    const val force_disconnection_error = R.string.force_disconnection_error

    /** Action of the screen sharing notification that stops the sharing. */
    const val stopScreenShare = R.string.stop_screen_share

    const val consentAgreementNotificationTitle = R.string.consent_agreement_notification_title
    const val consentAgreementNotificationMessage = R.string.consent_agreement_notification_message
    const val notificationTitleIncomingCall = R.string.notification_title_incoming_call
    const val notificationTitleIncomingMessage = R.string.notification_title_incoming_message

    const val publisher_display_name = R.string.publisher_display_name
    const val call_status_paused = R.string.call_status_paused
    const val call_status_local_user = R.string.call_status_local_user

    /** Tag of the views that take the focus highlight. */
    const val focus_tag = R.string.focus_tag

    const val file_upload_ongoing_title = R.string.file_upload_ongoing_title
    const val file_upload_ongoing_subtitle = R.string.file_upload_ongoing_subtitle
    const val file_upload_error_title = R.string.file_upload_error_title
    const val file_upload_error_subtitle = R.string.file_upload_error_subtitle

    /** Author given to a delivered chat message. */
    const val defaultAuthor = R.string.chat_default_author
}
