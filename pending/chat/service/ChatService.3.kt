package chat.service

import app.chat.model.LoggedUser
import z8.JsonConverter as JsonConfig
import chat.response.AuthenticationErrorEvent
import chat.response.ForceDisconnectEvent
import chat.response.TokenExpiredEvent
import chat.response.UserJoinedEvent
import chat.response.UserLeftEvent
import chat.response.UserPresenceEvent
import chat.response.UserTypingEvent
import kotlinx.serialization.decodeFromString

/**
 * Tag passed to the configured logger by the error loggers at the bottom of this file.
 */
private const val TAG = "PrivatorChatService"

/**
 * Decodes the first socket argument as [T] and hands it to [onResponse].
 * Any failure, including one thrown by [onResponse], is reported to [onError] as a message.
 */
private inline fun <reified T : Any> parseResponse(args: Array<Any>, onError: ((String) -> Unit)?, onResponse: (T) -> Unit) {
    runCatching {
        if (args.isEmpty()) {
            // runCatching catches this too, so an empty argument array reaches onError with this
            // message rather than escaping.
            throw Throwable("Response - Server unexpectedly nullable arguments received")
        }
        val response = if (args.isEmpty()) {
            null
        } else if (T::class.java == String::class.java) {
            "${args[0]}" as T
        } else {
            // Only the first argument is decoded, from its string form; any further arguments are
            // ignored.
            JsonConfig.json.decodeFromString<T>(args[0].toString())
        }
        onResponse(response as T)
    }.onFailure {
        // A failure without a message falls back to a fixed text, so onError always receives a
        // string.
        onError?.invoke(it.message ?: "Failed to convert response from server")
    }
}

/**
 * Each factory returns a socket callback; with a null onError, parse failures are dropped without
 * a report.
 */
internal fun ChatService.loggedUserListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<LoggedUser>(args, onError) { user ->
        loggedUser = user
        // loggedUser is assigned before observers run, so they can read the new user from the
        // service.
        authenticationSuccessObservers.notifyObservers { it.onAuthenticated(user) }
    }
}

internal fun ChatService.tokenExpiredListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<TokenExpiredEvent>(args, onError) {
        // The event's fields are not read; only its successful decoding triggers the expiry
        // handling.
        onTokenExpiredObservers.notifyObservers { it.onTokenExpired() }
        // Runs after the observers have been notified.
        disconnect()
    }
}

internal fun ChatService.userTypingListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<UserTypingEvent>(args, onError) { event ->
        userTypingObservers.notifyObservers { it.onUserTyping(event) }
    }
}

internal fun ChatService.userJoinedListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<UserJoinedEvent>(args, onError) { event ->
        userJoinedObservers.notifyObservers { it.onUserJoined(event) }
    }
}

internal fun ChatService.userLeftListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<UserLeftEvent>(args, onError) { event ->
        userLeftObservers.notifyObservers { it.onUserLeft(event) }
    }
}

internal fun ChatService.userPresenceListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<UserPresenceEvent>(args, onError) { event ->
        userPresenceObservers.notifyObservers { it.onUserPresence(event) }
    }
}

internal fun ChatService.forceDisconnectListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<ForceDisconnectEvent>(args, onError) { event ->
        forceDisconnectObservers.notifyObservers { it.onForceDisconnect(event.reason) }
    }
}

internal fun ChatService.authenticationFailedListener(onError: ((String) -> Unit)?): (Array<Any>) -> Unit = { args ->
    parseResponse<AuthenticationErrorEvent>(args, onError) { event ->
        authenticationErrorObservers.notifyObservers { it.onAuthenticationFailed(event.error) }
    }
}

/**
 * Meant to be passed as onError; nothing is logged when the configuration has no logger.
 */
internal fun ChatService.userChannelLeftErrorLogger(): (String) -> Unit = {
    configuration.logger?.error(TAG, "user:channel:left Unable to parse response: $it")
}

internal fun ChatService.forceDisconnectErrorLogger(): (String) -> Unit = {
    configuration.logger?.error(TAG, "force_disconnect Unable to parse response: $it")
}

internal fun ChatService.authenticationFailedErrorLogger(): (String) -> Unit = {
    configuration.logger?.error(TAG, "chat:auth:failed Unable to parse response: $it")
}
