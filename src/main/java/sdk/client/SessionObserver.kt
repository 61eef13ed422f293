/*
 * Observes a Session being opened, failing with an Error, or closed.
 */
package sdk.client

interface SessionObserver {
    fun onSessionOpened(session: Session)

    fun onSessionError(session: Session, error: Error)

    fun onSessionClosed(session: Session)
}
