/*
 * Defines the public call client: state flows for calls and login, a map of calls, listener and
 * observer registration, connect, login and dial. The companion factory builds a CallClient from a
 * HostConfig and then runs configure, which takes the logger and tracker from that same
 * configuration.
 */
package app.callclient

import app.auth.HostConfig
import app.auth.AuthClient
import app.config.configure
import call2.Call2
import call2.CallObserver
import call2.CallOptions
import call2.CustomEvent
import call2.CustomEventObserver
import java.util.Date
import kotlinx.coroutines.flow.StateFlow

public interface CallClient2 {
	public val callState: StateFlow<CallClientState>
	public val loginState: StateFlow<SessionState>
	public val settings: AuthClient?
	public val calls: Map<String, Call2>
	public val currentCall: ChannelsObserver?

	public fun getAccessToken(userId: String, accessTokenProvider: suspend (Date) -> Result<String>): Result<AuthClient>
	public fun close(): Unit
	public fun connect(
		kotlinUnit: CustomEvent,
		appController: (Any?) -> Unit,
		onAppChanged: (String, String?) -> Unit,
	): Unit

	/**
	 * Returns the client itself, so observer registrations can be chained.
	 */
	public fun addObserver(observer: IncomingCallObserver): CallClient2

	public fun addListener(listener: CallObserver): Unit

	public fun login(requestId: String, url: String): Unit

	public fun removeListener(listener: CallObserver): Unit
	public fun removeObserver(observer: IncomingCallObserver): CallClient2

	public fun dial(
		event: String,
		args: List<String>,
		customObjectInfo: CallOptions?,
	): Unit

	public fun addConfigListener(listener: CustomEventObserver): Unit
	public fun removeConfigListener(listener: CustomEventObserver): Unit

	public companion object CallClientCompanion {
		public fun create(configuration: HostConfig): CallClient2 {
			val client = CallClient(
				configuration = configuration,
			)

			// Runs after the client is constructed; settings receives the configuration's tracker,
			// not its own settings object.
			configure {
				logger = configuration.logger
				settings = configuration.tracker
			}

			return client
		}
	}
}
