/*
 * Callback contract for preview, tap, action request and call lifecycle events raised by the call
 * screen.
 */
package app.call.ui

import publication.api.Publication

interface CallViewActions {
    fun onPreviewReady()
    fun onCallEnded()
    fun onCallStarted()
    fun onCallPaused()
    fun onRequestAction(isVideoEnabled: Boolean, publication: Publication?)
    fun onTap()
    fun onPreviewHidden()
    fun onCallReset()
    fun onCallDismissed()
}
