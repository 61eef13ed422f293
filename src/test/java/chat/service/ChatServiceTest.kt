/*
 * Tests ChatService against a socket.io client socket that never reaches a server. LocalConnection
 * hands the service a socket aimed at a closed local port, and fire() calls the listeners the
 * service put on that socket with a JSONObject, as a server event would. The service reports
 * through ResultCallback recorders and registered handlers that are dispatched off the test
 * thread, so idleUntil pumps the main looper until they arrive. The tests cover gating before
 * authorisation, a refused token, parsing of incoming messages, and the send-message ack's timeout
 * and error paths.
 */
package chat.service

import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.callback.CallEventHandler
import app.callback.ConfigHandler
import app.callback.ViewHandler
import app.chat.model.LoggedUser
import app.chat.model.Message
import app.chat.request2.DeleteChannelRequest
import app.chat.request2.SendMessageRequest
import app.token.TokenHolder
import chat.response.ErrorReason
import errors.ChatServiceUnauthorizedException
import io.socket.client.IO
import io.socket.client.Socket
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import socket.auth.TokenExpiredException
import socket.connection.SimpleObserverGroup
import socket.connection.SocketConnection
import socket.connection.SocketObserver

@RunWith(RobolectricTestRunner::class)
class ChatServiceTest {

    /**
     * appId holds a URL because LocalConnection passes it to IO.socket as the socket address.
     */
    private val config = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = "http://127.0.0.1:9"
        override val deployment = Deployment.Sandbox
        override val tracker = OkHttpClient()
        override val region = Region.Eu
    }

    /** A connection whose socket points at a closed local port: events are fed in by the test. */
    private class LocalConnection(override val configuration: HostConfig) :
        SocketConnection<SocketObserver, SimpleObserverGroup>() {
        private val group = SimpleObserverGroup()
        /**
         * With reconnection off, the socket.io client makes no retry attempts against the closed
         * port.
         */
        val socket: Socket = IO.socket(configuration.appId, IO.Options().apply { reconnection = false })
        /**
         * Always the same socket, so the listeners the service registers are the ones fire()
         * finds.
         */
        override fun createSocket(): Socket = socket
        override fun getObservers() = group
    }

    private class Recorder<T> : ResultCallback<T> {
        val results = mutableListOf<T>()
        val errors = mutableListOf<Throwable>()
        override fun onSuccess(result: T) { results += result }
        override fun onError(error: Throwable) { errors += error }
    }

    /**
     * JUnit builds a new test instance per test, so each test gets its own connection and service.
     */
    private val connection = LocalConnection(config)
    private val service = ChatService(config, connection)

    @After
    fun tearDown() {
        // Closing the socket ends the service's connection attempt along with the test.
        connection.socket.close()
    }

    private fun fire(event: String, payload: String) {
        // listeners(event) returns only the handlers already on the socket, so an event fired
        // before the service subscribes reaches nobody; the tests call fetchUserProfile first.
        connection.socket.listeners(event).forEach { it.call(JSONObject(payload)) }
    }

    /** Runs the main looper until [done] holds, the observers being dispatched from another thread. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 200 rounds with a 10 ms sleep, about two seconds, and it returns without failing
        // on timeout.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * The smallest user payload used here, with an empty channel list.
     */
    private val user = """{"userId":"alice","companyId":"acme","createdAt":"2024-01-01T00:00:00.000Z","channels":[],"active":true}"""

    @Test
    fun connectAuthorisesWithTheTokenAndTellsTheObservers() {
        val connected = Recorder<LoggedUser>()
        val observed = mutableListOf<LoggedUser?>()
        service.registerAuthSucceededListener(object : ConfigHandler {
            override fun onConfig(user: LoggedUser?) { observed += user }
        })
        val refused = Recorder<String>()
        // Before any auth success, deleteChannel fails at once with
        // ChatServiceUnauthorizedException, checked with no looper idling.
        service.deleteChannel(DeleteChannelRequest("c1"), refused)
        assertTrue(refused.errors.single() is ChatServiceUnauthorizedException)

        service.fetchUserProfile(TokenHolder("jwt"), connected)
        fire("chat:auth:succeeded", """{"status":200,"data":$user}""")
        idleUntil { observed.isNotEmpty() }

        assertEquals("alice", connected.results.single().userId)
        assertEquals("alice", observed.single()?.userId)
        val accepted = Recorder<String>()
        // After auth the same call raises no immediate error; no server ever answers it, so only
        // the absence of errors is checked.
        service.deleteChannel(DeleteChannelRequest("c1"), accepted)
        assertTrue(accepted.errors.isEmpty())
    }

    @Test
    fun refusedTokenReportsItsError() {
        val connected = Recorder<LoggedUser>()
        val reasons = mutableListOf<ErrorReason>()
        service.registerAuthFailedListener(object : CallEventHandler {
            override fun onEvent(errorDetails: ErrorReason) { reasons += errorDetails }
        })
        service.fetchUserProfile(TokenHolder("old"), connected)
        // Refusal payload with no status field; its error object becomes the ErrorReason the
        // handler gets.
        fire("chat:auth:failed", """{"error":{"shortDescription":"expired","code":"002","message":"Token expired"}}""")
        idleUntil { reasons.isNotEmpty() }

        // The profile callback gets a TokenExpiredException, and the handler gets the server's
        // code unchanged.
        assertTrue(connected.errors.single() is TokenExpiredException)
        assertEquals("002", reasons.single().code)
    }

    @Test
    fun incomingMessageReachesTheObserversAndAMalformedOneDoesNot() {
        val messages = mutableListOf<Message>()
        service.registerMessageAddedListener(object : ViewHandler {
            override fun onView(view: Message) { messages += view }
        })
        service.fetchUserProfile(TokenHolder("jwt"), Recorder())
        // This message lacks messageId and every other field but a body, so it must be dropped
        // without stopping the valid one fired next.
        fire("channel:message:added", """{"channelId":"c1","message":{"body":"no id"}}""")
        fire(
            "channel:message:added",
            """{"channelId":"c1","message":{"messageId":"m1","channelId":"c1","senderId":"bob","messageBody":"hi","createdAt":"2024-01-01T00:00:00.000Z","attributes":"{}"}}"""
        )
        idleUntil { messages.isNotEmpty() }
        // The extra sleep and idle give a late dispatch of the malformed event time to appear, so
        // the one-element result means it really was dropped.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("hi"), messages.map { it.messageBody })
    }

    @Test
    fun ackReportsATimeoutOnceAndAnErrorBeforeData() {
        val timedOut = Recorder<Message>()
        val request = SendMessageRequest("c1", "hi")
        // onTimeout is called directly, with no socket involved.
        ChatService.Companion.SendMessageRequestAck(service, timedOut, request, timedOut).onTimeout()
        val failed = Recorder<Message>()
        // A status of 400 with both data and error set: the error wins, and data must not reach
        // onSuccess.
        ChatService.Companion.SendMessageRequestAck(service, failed, request, failed).call(
            JSONObject("""{"status":400,"data":{"messageId":"m1","channelId":"c1","senderId":"a","messageBody":"hi","createdAt":"x","attributes":"{}"},"error":{"message":"refused","user":"a","error":{"shortDescription":null,"code":"010","message":"refused"}}}""")
        )
        idleUntil { timedOut.errors.isNotEmpty() && failed.errors.isNotEmpty() }
        // As above, the wait lets any second callback show up before the exact-count checks.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one timeout error, with the service's fixed message.
        assertEquals(listOf("Server response timed out!!"), timedOut.errors.map { it.message })
        assertTrue(timedOut.results.isEmpty())
        assertEquals(listOf("refused"), failed.errors.map { it.message })
        assertTrue(failed.results.isEmpty())
    }
}
