package chat.authentication.model

import kotlinx.serialization.Serializable

/**
 * Answer to `chat:token:create` on the call socket: an error, or the chat access token in data.
 */
@Serializable
class ChatCredentialsResponse(val error: Error? = null, val data: Data? = null) {

    @Serializable
    class Error(val message: String? = null)

    @Serializable
    class Data(val accessToken: String)
}
