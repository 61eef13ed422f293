/*
 * Single-method callback through which implementers receive a UserLeftEvent in onStatus.
 */
package app.callback

import chat.response.UserLeftEvent

internal interface StatusHandler {
    fun onStatus(status: UserLeftEvent)
}
