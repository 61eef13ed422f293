/*
 * Single-method callback through which implementers receive a TokenAboutToExpireEvent in
 * onSession.
 */
package app.callback

import chat.response.TokenAboutToExpireEvent

internal interface SessionHandler {
    fun onSession(session: TokenAboutToExpireEvent)
}
