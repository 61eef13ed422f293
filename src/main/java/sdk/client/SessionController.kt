package sdk.client

/**
 * Keeps a module's client connected for the session's user with fresh access tokens.
 */
interface SessionController {
    fun start()
    fun stop()
}
