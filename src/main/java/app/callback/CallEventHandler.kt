/*
 * Single-method callback through which implementers receive an ErrorReason in onEvent.
 */
package app.callback

import chat.response.ErrorReason

internal interface CallEventHandler {
    fun onEvent(errorDetails: ErrorReason)
}
