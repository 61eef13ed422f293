/*
 * Logs one CallClient2 in against a StandInBackend started for app "app-1" with user alice, once
 * with a token the backend issued and once with one it never issued. Each test hands
 * getAccessToken a provider that returns the chosen token. It then polls the client's loginState
 * and the returned auth object's state until they settle.
 */
package app.callclient

import android.os.Looper
import app.auth.AuthClient.AuthState
import backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.startWithHostConfig

/**
 * CallClient connecting to the stand-in switchboard with the access token its provider gives: an
 * issued token starts the session, a token the backend never issued stops it with its own error.
 */
@RunWith(RobolectricTestRunner::class)
class CallClientConnectTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own backend, config
     * and client.
     */
    private val backend = StandInBackend()
    private val config = backend.startWithHostConfig("app-1", listOf("alice"))
    private val client = CallClient2.create(config)

    @After
    fun tearDown() {
        // The client is closed first and the backend stopped after it.
        client.close()
        backend.stop()
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the Robolectric main looper before each check so
     * work posted there runs first. On timeout it throws an AssertionError naming what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun anIssuedTokenStartsTheSession() {
        val token = backend.accounts.issueToken("alice")
        val auth = client.getAccessToken("alice") { Result.success(token) }.getOrThrow()
        waitFor("started") { client.loginState.value == SessionState.Active.Ready }
        assertEquals(AuthState.Authenticated, auth.state.value)
        assertEquals(setOf("alice"), backend.switchboard.connectedUsers())
    }

    @Test
    fun aRefusedTokenStopsTheSessionWithItsError() {
        // "not-issued" was never issued by backend.accounts, so the switchboard refuses it.
        val auth = client.getAccessToken("alice") { Result.success("not-issued") }.getOrThrow()
        waitFor("stopped") { client.loginState.value is SessionState.Stopped }
        // The refusal must surface as the specific ProtocolError, not just any Stopped state.
        assertEquals(SessionState.Stopped.ProtocolError, client.loginState.value)
        waitFor("failed") { auth.state.value is AuthState.Unauthenticated.Failed }
        assertTrue((auth.state.value as AuthState.Unauthenticated.Failed).reason.contains("Unknown access token"))
    }
}
