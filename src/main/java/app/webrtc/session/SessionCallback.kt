package app.webrtc.session

/**
 * Handed along with the session-description observers of a peer connection; none of them calls
 * it yet, and every agent passes null.
 */
interface SessionCallback
