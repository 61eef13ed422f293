package session

/**
 * Holds the session details and reports whether a session is active.
 */
interface SessionManager {
    fun setSessionDetails(callerSession: SessionDetails)

    val sessionType: SessionType?

    fun isSessionActive(): Boolean

    enum class SessionType {
        CRASHLYTICS,
        PERFORMANCE,
        MATT_SAYS_HI
    }

    data class SessionDetails(val sessionId: String)
}
