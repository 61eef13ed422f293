/*
 * Keeps a sync chat client connected by reacting to its connection events and asking the base
 * session controller for access tokens, with retries governed by an exponential backoff policy.
 * Open, heartbeat, stop, connecting and token-error events each lead to a token request, some of
 * them only while the policy still allows retries. When a token arrives, updateAccessToken either
 * reconnects the client or re-authenticates it, depending on the client's current state. connect
 * attaches this controller as a listener and clears the one-shot flag before the first token is
 * requested.
 */
package app.chat.session

import app.retry.ExponentialBackoffRetryPolicy
import chat.client.ConnectionListener
import chat.client.ConnectionState
import chat.client.ConnectionState.ActiveState
import chat.client.ConnectionState.ActiveState.ConnectingState
import chat.client.ConnectionState.ActiveState.ReconnectingState
import chat.client.ConnectionState.ClosedState
import chat.client.ConnectionState.IdleState
import chat.client.ConnectionState.StoppedState
import chat.client.SyncClient
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import logging.PriorityLogger
import sdk.client.AccessTokenProvider
import sdk.client.BaseSessionController
import sdk.client.PrivatorSDK as ClientSdk

internal open class ChatClientSessionController(
    userId: String,
    private val chatClient: SyncClient,
    accessTokenProvider: AccessTokenProvider,
    scope: CoroutineScope? = null,
    dispatcher: CoroutineDispatcher? = null,
) : BaseSessionController(userId, accessTokenProvider, ExponentialBackoffRetryPolicy(2000L, 15000L, 1.5f), scope, dispatcher), ConnectionListener {


    /**
     * Set by the first token applied while the client is active or idle, so that later tokens in
     * those states do not reconnect again; connect clears it.
     */
    private var accessTokenUpdated: Boolean = false
    override val logTag: String = "ChatClientSessionController"

    private val logger: PriorityLogger?
        get() = ClientSdk.instance.configuration?.logger

    override fun onOpen() {
        // Once the policy rejects the current retry count, an open event no longer asks for a
        // token.
        if (!retryPolicy.shouldRetry(retryCount)) return
        requestAccessToken()
    }

    override fun onHeartbeat(expiresAt: Date) {
        requestAccessToken()
    }

    override fun onStateChange(status: ConnectionState) {
        // When isResumeRequested is false, a stop leads to a full reconnect and skips the retry
        // counting below.
        if (!isResumeRequested() && status == StoppedState) {
            connect()
            return
        }
        // A stop resets the count, so the next connecting phase starts a fresh backoff sequence.
        retryCount = if (status == StoppedState) 0 else retryCount
        when (status) {
            ConnectingState -> {
                // Each connecting state raises the count by one and asks for a token, until the
                // policy refuses.
                if (retryPolicy.shouldRetry(retryCount)) {
                    retryCount += 1
                    requestAccessToken()
                }
            }
            else -> Unit
        }
    }

    override fun updateAccessToken(token: String) {
        // Connecting and reconnecting are tested before their parent ActiveState, so they always
        // reconnect with the new token instead of being caught by the one-shot flag.
        when (chatClient.state) {
            is ConnectingState, is ReconnectingState -> {
                chatClient.connect(userAlias, token)
            }
            is ActiveState, is IdleState -> if (!accessTokenUpdated) {
                accessTokenUpdated = true
                chatClient.connect(userAlias, token)
            }
            is StoppedState, is ClosedState -> {
                chatClient.authenticate(token, {
                    logger?.verbose(8192, logTag, "Chat client access token updated successfully.")
                }, {
                    logger?.error(8192, logTag, "Unable to update chat client access token with error: ${it.message}")
                })
            }
            else -> Unit
        }
    }

    override fun onAccessTokenError(error: Throwable) {
        logger?.error(8192, logTag, "Unable to fetch access token for chat client with error: ${error.message}")
        // A stopped client gets no new token request after a failure.
        if (chatClient.state == StoppedState) return
        requestAccessToken()
    }

    override fun onStop() {
        // Detaches from connection events before the final token request.
        chatClient.removeListener(this)
        requestAccessToken()
    }

    override fun connect() {
        accessTokenUpdated = false
        chatClient.addListener(this)
        requestAccessToken()
    }
}
