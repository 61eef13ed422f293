/*
 * Supplies chat access tokens by sending a chat:token:create custom event through the call client
 * once its session is Ready, then decoding the JSON reply. Success passes the accessToken to the
 * callback, while an error field, a decoding failure or a connect failure each go to onFailure.
 */
package chat.auth

import app.callclient.CallClient2
import app.callclient.SessionState
import call2.CustomEvent
import chat.authentication.model.ChatCredentialsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.serialization.decodeFromString
import sdk.client.AccessTokenProvider
import sdk.client.Callback
import z8.JsonConverter

class ChatCredentialsProvider(private val callClient: CallClient2): AccessTokenProvider {

    override fun provideAccessToken(userId: String, completion: Callback<String>) {
        // A token is requested right away only when the call session is Ready, otherwise once it
        // becomes Ready.
        if(callClient.loginState.value != SessionState.Active.Ready) {
            // take(1) ends collection after the first Ready, so each call makes one token request.
            callClient.loginState
                .filter { it == SessionState.Active.Ready }.take(1)
                .onEach { requestToken(completion) }
                .launchIn(CoroutineScope(Dispatchers.Default))
        } else requestToken(completion)
    }

    private fun requestToken(callback: Callback<String>) {
        callClient.connect(CustomEvent("chat:token:create", null), {
            try {
                val response = JsonConverter.json.decodeFromString<ChatCredentialsResponse>(it.toString())
                // A non-null error takes precedence; otherwise data must be present, and if it is
                // missing the throw is caught and reported through onFailure.
                response.error?.let { error -> callback.onFailure(Throwable(error.message)) }
                    ?: callback.success(response.data!!.accessToken)
            } catch (t: Throwable) {
                callback.onFailure(t)
            }
        }, { _, message ->
            callback.onFailure(Throwable(message))
        })
    }

    companion object
}
