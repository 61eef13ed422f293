/*
 * Runs a call client's session and its calls. getAccessToken stores a CallClientSession, and
 * triggerStart builds the RoomClient, wires the listeners and runs internalConnect, which fetches
 * a token and sends it with any accepted terms. The service answers through sessionObserver, whose
 * onSessionChanged loads contacts and company styling, lists active calls and moves loginState to
 * Active.Ready. Calls made by dial, login or incoming events are kept in callsById, keyed by
 * request id or by a name-based UUID of the server id plus creation date. Errors, reconnects and
 * close move loginState to Stopping or Stopped, and resetCalls then ends open calls and drops the
 * service once every call is finished.
 */
package app.callclient

import android.net.Uri
import android.webkit.URLUtil
import app.auth.AuthClient as CallClient2Connection
import app.auth.HostConfig
import app.auth.TermItem as Terms
import app.calls.AuthException
import app.calls.EventListener as IncomingCallListener
import app.calls.ProtocolException
import app.calls.RoomClient
import app.calls.ServerException
import app.calls.StorageException
import app.calls.ChatException
import app.calls.ClientListener
import app.calls.TermsException
import app.calls.TimeoutException
import logging.PriorityLogger
import app.networking.models.ActiveCall
import app.networking.models.CallClientCompanyDetails
import app.networking.models.CallClientConnectedUser
import app.networking.models.CallClientUser
import app.networking.models.CallOptionResponse
import app.networking.models.DialingHost
import app.socket.SwitchboardApi
import app.socket.SwitchboardConnection
import app.support.ExecutorProvider
import observer.ObserverCollection as ObserverInvocationHandler
import app.webrtc.session.RoomToken
import call2.Call2
import call2.CallBaseException
import call2.CallObserverProxy as CallCreationObserverCollection
import call2.CallEffect
import call2.Effects as CallEffects
import call2.CallEventsObserver
import call2.CallException
import call2.CallImpl
import call2.CallObserver
import call2.CallOptions
import call2.CallSetupException
import call2.CustomEvent
import call2.CustomEventObserver
import call2.CustomEventObserverProxy as CustomEventsObserverCollection
import call2.IncomingCall
import call2.RecordingMode
import call.participant.BaseCallParticipants as CallParticipants
import call.participant.BaseCallParticipant as Callee
import call.participant.ParticipantStatus
import call.participant.CallParticipants2 as Participants
import java.lang.reflect.Proxy
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Also observes its own calls: it registers on each call through addCallEventsObserver, and
 * triggerStart adds it to the call creation observers through addListener.
 */
class CallClient(val configuration: HostConfig) : CallClient2, CallObserver, CallEventsObserver {

    /**
     * Contacts of the signed-in user, built by onSessionChanged on the first session and reused
     * after that. updateContacts and onStatusChanged read it.
     */
    private var userSession: CallClientContacts? = null
    /**
     * Session holding the user id and token provider. getAccessToken sets it and resetCalls clears
     * it, and dial and login check it before they create calls.
     */
    private var connection: CallClientSession? = null
    /**
     * Built by triggerStart and set back to null by resetCalls, so each use here either checks for
     * null or runs only while a session exists.
     */
    var callService: SwitchboardApi? = null
        private set

    /**
     * Runs token requests and retries. resetCalls cancels its children, which stops any pending
     * internalConnect retry loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Acts as the lifecycle gate: dial and login dial at once only in Active.Ready, and resetCalls
     * acts only in Stopping or Stopped.
     */
    private var sessionFlow = MutableStateFlow<SessionState>(SessionState.Stopped)
    /**
     * Outgoing calls are stored under the caller's requestId and incoming ones under a derived
     * UUID string. Lookups here are how repeated server events for one call are skipped.
     */
    private val callsById = mutableMapOf<String, CallImpl>()
    private val logger: PriorityLogger? = configuration.logger

    /**
     * A java.lang.reflect.Proxy implementing the observer interface; every call made on it is
     * passed to the ObserverInvocationHandler built with the default dispatcher.
     */
    var incomingCallObservers: IncomingCallObserverCollection = Proxy.newProxyInstance(
        IncomingCallObserverCollection::class.java.classLoader,
        arrayOf(IncomingCallObserverCollection::class.java),
        ObserverInvocationHandler<IncomingCallObserverCollection>(ExecutorProvider.defaultDispatcher)
    ) as IncomingCallObserverCollection
        private set

    /**
     * Lazy, so this proxy is built only when dial, login, a listener change or the first dial
     * after Ready first uses it.
     */
    private val callCreationObservers by lazy {
        Proxy.newProxyInstance(
            CallCreationObserverCollection::class.java.classLoader,
            arrayOf(CallCreationObserverCollection::class.java),
            ObserverInvocationHandler<CallCreationObserverCollection>(ExecutorProvider.defaultDispatcher)
        ) as CallCreationObserverCollection
    }

    var customEventObservers: CustomEventsObserverCollection = Proxy.newProxyInstance(
        CustomEventsObserverCollection::class.java.classLoader,
        arrayOf(CustomEventsObserverCollection::class.java),
        ObserverInvocationHandler<CustomEventsObserverCollection>(ExecutorProvider.defaultDispatcher)
    ) as CustomEventsObserverCollection
        private set

    /**
     * Separate scope for contact work. onSessionChanged cancels its children before it subscribes
     * again, so flows from the previous session stop.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val mutableState = MutableStateFlow(CallClientState())
    /**
     * Same instance as mutableState, exposed read-write through callState.
     */
    private val stateFlow: MutableStateFlow<CallClientState> = mutableState

    /**
     * Receives session, status, custom-event and active-call events from the service. triggerStart
     * registers it with addObserver when the service is built.
     */
    private var sessionObserver: ClientListener = object : ClientListener {
        // One updater shared by the Me contact and the contacts list that onSessionChanged builds.
        private val contactUpdater = DialingChannelContactActions()

        // Fetches the signed-in user's own contact record in the background.
        private fun subscribeForMyUpdates(currentContacts: CallClientContacts) {
            ioScope.launch {
                currentContacts.get(currentContacts.me.userId)
            }
        }

        // First clears every existing contact subscription. Then, on each emission of the contacts
        // flow, it requests every listed contact again.
        private fun subscribeForOthersUpdates(currentContacts: CallClientContacts) {
            ioScope.launch {
                currentContacts.unsubscribeAll()
            }
            var othersScope: CoroutineScope? = null
            currentContacts.contacts.onEach { contacts ->
                othersScope?.cancel()
                // Each new list cancels the scope made for the previous list, and a fresh
                // supervisor child of ioScope's job replaces it.
                othersScope = CoroutineScope(SupervisorJob(ioScope.coroutineContext[Job]))
                for (contact in contacts) {
                    currentContacts.get(contact.userId)
                }
            }.launchIn(ioScope)
        }

        override fun onAuthResult(remoteId: String, userAlias: String, participantStatus: ParticipantStatus) {
        }

        override fun onUserRemoved(remoteId: String, userAlias: String) {
        }

        // Matches the userAlias against the own contact first and then the contacts list. Updates
        // for users found in neither are ignored.
        override fun onStatusChanged(user: CallClientUser) {
            val myContact = userSession?.me?.takeIf { it.userId == user.userAlias } ?: userSession?.contacts?.value?.firstOrNull { contact ->
                contact.userId == user.userAlias
            } ?: return

            myContact.nameFlow.value = user.displayName
            // A null avatar clears the image; any other string is parsed into a Uri.
            myContact.imageUri.value = user.avatar?.let { Uri.parse(it) }
            myContact.restrictions.usageConfig.value = UsageConfig(user.allowCamera)
        }

        override fun onMessageUpdated(remoteId: String, userAlias: String, reason: Call2.CallEndReason) {
        }

        // Only the first observer whose eventNames contain the event's name handles it. If none
        // matches, neither callback is invoked here.
        override fun request(event: CustomEvent, success: (Any?) -> Unit, error: (errorResponse: String, message: String) -> Unit) {
            customEventObservers.getObservers { observers ->
                observers.firstOrNull { it.eventNames.contains(event.eventName) }?.onCustomEvent(event, success, error)
            }
        }

        override fun onItemsReceived(activeCalls: List<ActiveCall>) {
            // Existing calls are re-evaluated after a reconnect
            val serve = callService ?: return
            val userId = connection?.userId ?: return
            // Server ids are compared with each call's remoteId, which onIncomingCall sets from
            // the server's call id.
            val connectedServerCallIds = activeCalls.map(ActiveCall::callId)
            // End the calls which the server no longer reports as active; an IDLE call was never
            // dialed, so it is not listed: it waits for the dial after listCalls.
            callsById.values.forEach { c ->
                if(c.status != Call2.CallState.IDLE && !connectedServerCallIds.contains(c.remoteId)) {
                    c.terminate(Call2.CallState.ENDED, Call2.CallEndReason.CallEndReasonBase.UserDisconnected)
                }
            }
            activeCalls.forEach { a ->
                val options = CallOptions(a.callOptions?.recording
                    ?: RecordingMode.NONE, a.callOptions?.duration
                    ?: 0, a.callOptions?.callType, a.callOptions?.live ?: true, a.callOptions?.creationDate)
                // Name-based UUIDs are deterministic, so the same server id and creation date give
                // the same key on every listing; with no creation date the key is the UUID alone.
                // incomingCallListener builds the same key, so a call seen by both paths is stored
                // once.
                val callId = UUID.nameUUIDFromBytes(a.callId.toByteArray()).toString() + (a.callOptions?.creationDate ?: "")
                if(callsById[callId] != null) return@forEach
                val isIncoming = a.participants.caller.userId != userId
                val me = a.participants.findCallee(userId)
                // If this user is not among the callees, me is null, the status is null and the
                // call counts as pending. A callee that is Ringing or Connecting makes it not
                // pending, so it is skipped.
                val isPending = me?.status.let { it !is ParticipantStatus.ActiveStatus.Ringing && it !is ParticipantStatus.ActiveStatus.Connecting }
                // Only incoming, live, pending calls are offered to the incoming-call observers;
                // the other listed calls are left untouched.
                if(isIncoming && options.live && isPending) {
                    val call = CallImpl(configuration, userId, callId, options, Call2.CallDirection.INCOMING, a.participants, a.joinUrl, serve)
                    onIncomingCall(a.callId, call) {
                        incomingCallObservers.onIncomingCall(it)
                    }
                }
            }
        }

        // Moves a Ready session back to Starting. The listCalls callback in onSessionChanged sets
        // Ready again.
        override fun onConnected(channel: SwitchboardConnection<*, *>) {
            if(sessionFlow.value !is SessionState.Active.Ready) return
            sessionFlow.value = SessionState.Starting
            logger?.debug(256, message = "CallClient ${sessionFlow.value}")
        }

        override fun onDisconnected(channel: SwitchboardConnection<*, *>) {
        }

        // Requests a fresh token and hands it to the service. On success the session is marked
        // idle, and refresh failures are ignored.
        override fun onTimeUpdated(expiresAt: Date) {
            scope.launch {
                connection!!.requestNewToken().onSuccess { token ->
                    callService?.refreshToken(token, { connection?.markIdle() }, { })
                }
            }
        }

        override fun onConnected(remoteId: String, userAlias: String) {
        }

        override fun onMessageReceived(remoteId: String, userAlias: String, reason: Call2.CallEndReason) {
        }

        // Does nothing before the first authentication or when already stopped, so repeated
        // reconnect events reset the calls only once.
        override fun onReconnecting(channel: SwitchboardConnection<*, *>) {
            if(connection?.state?.value is CallClient2Connection.AuthState.Unauthenticated.Initial) {
                return
            }
            if(sessionFlow.value is SessionState.Stopped) {
                return
            }

            // Stopped must be set before resetCalls, which does nothing outside Stopping or
            // Stopped.
            sessionFlow.value = SessionState.Stopped

            logger?.debug(256, message = "CallClient ${sessionFlow.value}")

            resetCalls(null)
        }

        // For terms errors and transient errors, the connect flow starts again. Any other error
        // stops the session and tears down its calls.
        override fun onError(reason: ChatException) {
            logger?.info(256, message = "CallClient failed authentication")
            logger?.debug(256, message = "CallClient $reason")
            // Retry once the terms have been accepted
            if(reason is TermsException) {
                connection?.applyTerms(reason.terms)
                // Each true value of the accepted flow starts a new connect attempt; false values
                // are dropped.
                connection?.terms?.accepted?.filter { b -> b }?.onEach {
                    triggerStart()
                }?.launchIn(scope)
                return
            }
            // Retry fetching the token
            if(reason is TimeoutException || reason is StorageException) {
                triggerStart()
                return
            }
            // The Stopped variant records the kind of error, and resetCalls then fails the
            // connection with the exception's message or a default text.
            sessionFlow.value = when(reason) {
                is AuthException -> SessionState.Stopped.AuthError
                is ProtocolException -> SessionState.Stopped.ProtocolError
                is ServerException -> SessionState.Stopped.ServerError
                else -> SessionState.Stopped.UnknownError
            }
            resetCalls(reason.message ?: "Failed to authenticate.")
        }

        // Rebuilds the per-session state: it cancels old contact work, sets the contacts and
        // company styling, resubscribes contacts, marks the session idle and lists the server's
        // calls.
        override fun onSessionChanged(connectedUser: CallClientConnectedUser, company: CallClientCompanyDetails) {
            ioScope.coroutineContext.cancelChildren()
            // A contacts object from an earlier session is kept; a new one is built only when none
            // exists.
            val contacts = userSession ?: CallClientContacts(
                CallClientContact.Me(
                    connectedUser.userAlias,
                    restrictions = Restrictions(UsageConfig(connectedUser.allowCamera)),
                    updater = contactUpdater
                ),
                contactUpdater
            )
            setUserSession(contacts)

            val companyEffects = mutableListOf<CallEffect>()
            // The blur always comes first, followed by one background per company effect. The
            // preselected id chooses among them; for example, an id matching the second background
            // selects it, and an unmatched or null id gives NoEffect.
            companyEffects.add(CallEffect.Blur(factor = 0.75f))
            companyEffects.addAll(company.visualEffects.effects?.map {
                CallEffect.Background(it.id, Uri.parse(it.image))
            } ?: listOf())
            mutableState.value = CallClientState(
                company.name,
                CallEffects(
                    companyEffects.firstOrNull { e -> e.id == company.visualEffects.preselectedEffect } ?: CallEffect.NoEffect,
                    companyEffects
                ),
                CallClientState.Theme(
                    CallClientState.Theme.Logo(
                        Uri.parse(company.theme.day.logo)
                    ),
                    CallClientState.Theme.Logo(
                        Uri.parse(company.theme.night.logo)
                    )
                )
            )

            userSession?.let { subscribeForOthersUpdates(it) }
            userSession?.let { subscribeForMyUpdates(it) }

            connection?.markIdle()

            // Ready is set only after the server has listed its calls, once stale calls are ended
            // and new incoming ones offered.
            callService?.listCalls({
                onItemsReceived(it)
                sessionFlow.value = SessionState.Active.Ready
                // Outgoing calls created before Ready stay IDLE. One is dialed here only when
                // exactly one such call exists, so with two pending requests neither is dialed.
                val idleCalls = callsById.values.filter { c -> c.status == Call2.CallState.IDLE && c.direction == Call2.CallDirection.OUTGOING }
                if(idleCalls.size == 1) idleCalls.firstOrNull()?.dial(callCreationObservers)
                logger?.debug(256, message = "CallClient ${sessionFlow.value}")
            }, {
            })
        }
    }

    /**
     * Handles single incoming-call events from the service. It builds the same key as
     * onItemsReceived and ignores the event when the call is already tracked or no session or
     * service exists; these calls get no join URL.
     */
    private var incomingCallListener: IncomingCallListener = object : IncomingCallListener {
        override fun onEvent(callId: String, options: CallOptionResponse?, participants: CallParticipants) {
            val uuidCallId = UUID.nameUUIDFromBytes(callId.toByteArray()).toString() + (options?.creationDate ?: "")
            if(callsById[uuidCallId] != null) return
            val userId = connection?.userId ?: return
            val serve = callService ?: return
            val callOptions = CallOptions(options?.recording ?: RecordingMode.NONE, options?.duration
                ?: 0, options?.callType, creationDate = options?.creationDate)
            val call = CallImpl(configuration, userId, uuidCallId, callOptions, Call2.CallDirection.INCOMING, participants, null, serve)
            onIncomingCall(callId, call) {
                incomingCallObservers.onIncomingCall(it)
            }
        }
    }

    /**
     * Runs only while Stopping or Stopped, so calls from onCallEnded or onCallError during an
     * active session do nothing.
     */
    private fun resetCalls(error: String?) {
        if(sessionFlow.value !is SessionState.Stopping && sessionFlow.value !is SessionState.Stopped) return

        callsById.values.forEach {
            if(it.isFinished()) return@forEach
            it.terminate(Call2.CallState.ENDED, Call2.CallEndReason.CallEndReasonBase.UserDisconnected)
        }

        // Teardown goes on only when no call is tracked, or when each call reports finished after
        // the terminate calls above.
        if(!callsById.values.run { isEmpty() || all { c -> c.isFinished() } } ) return
        scope.coroutineContext.cancelChildren()
        ioScope.coroutineContext.cancelChildren()

        val conn = connection

        // An error message marks the session as failed; without one, the session is reset.
        if(error != null && conn != null) {
            conn.fail(error)
        } else {
            connection?.reset()
        }

        // With the service cleared, the next triggerStart builds and wires a new RoomClient.
        callService?.disconnect()
        callService = null
        setConnection(null)
    }

    /**
     * Builds an outgoing call with this user as caller and the given users as callees, stores it
     * under requestId, registers this client for its events and loads contacts. connection and
     * callService must both be non-null when it runs.
     */
    private fun addCallIfAbsent(requestId: String, users: List<String>, url: String?, callOptions: CallOptions?): CallImpl {
        val participants = CallParticipants(
            Callee(connection!!.userId),
            users.map {
                Callee(it)
            }
        )
        val call = CallImpl(configuration, connection!!.userId, requestId, callOptions, Call2.CallDirection.OUTGOING, participants, url, callService!!)
        callsById[requestId] = call
        call.addCallEventsObserver(this@CallClient)
        updateContacts(participants)
        return call
    }

    /**
     * Builds and wires the service only when none exists, so later calls only launch another
     * connect attempt. Does nothing without a session.
     */
    private fun triggerStart() {
        val session = connection ?: return
        if(callService == null) {
            callService = RoomClient(configuration, session.userId, DialingHost(configuration.baseUrl))

            // Event names registered before the service existed are subscribed here.
            customEventObservers.forEachObserver {
                callService!!.subscribe(it.eventNames)
            }
            callService!!.setObserver(incomingCallListener)
            callService!!.addObserver(sessionObserver)

            addListener(this)
        }

        scope.launch { internalConnect(session) }
    }

    /**
     * A blank token and a failed request both retry after the session's backoff delay. A usable
     * token is sent with the session terms only if they are accepted, otherwise with an empty
     * array.
     */
    private suspend fun internalConnect(session: CallClientSession) {
        val result = session.requestNewToken()
        result.onSuccess { token ->
            if(!token.isBlank()) {
                val terms: Array<Terms> = session.terms?.takeIf { it.accepted.value }?.let { arrayOf<Terms>(it) } ?: arrayOf()
                callService!!.acceptTerms(token, terms)
            } else {
                delay(session.backoffDelay())
                triggerStart()
            }
        }
        result.onFailure {
            delay(session.backoffDelay())
            triggerStart()
        }
    }

    /**
     * Fetches contact records for every participant except this user. It does nothing until a
     * session and contacts exist.
     */
    private fun updateContacts(participants: Participants) {
        ioScope.launch {
            val userId = connection?.userId ?: return@launch
            val others = participants.findParticipants(userId) ?: return@launch
            for (participant in others) {
                val contacts = userSession ?: continue
                contacts.get(participant.userId)
            }
        }
    }

    override fun onCustomEvent(call: Call2, roomToken: RoomToken) {
    }

    /**
     * Returns this client so registrations can be chained.
     */
    override fun addObserver(observer: IncomingCallObserver): CallClient {
        incomingCallObservers.add(observer)
        return this
    }

    override val callState: MutableStateFlow<CallClientState> get() = stateFlow

    override val currentCall: CallClientContacts? get() = userSession

    override val settings: CallClientSession? get() = connection

    override val loginState: MutableStateFlow<SessionState> get() = sessionFlow

    /**
     * Order matters here. The call is marked RINGING and its own observers are told first. The
     * client then registers on it and stores it, so later events with the same key are skipped.
     * Only then is the callback run and the service joined to the call's channel.
     */
    internal fun onIncomingCall(callRemoteId: String, incomingCall: CallImpl, callback: (IncomingCall) -> Unit) {
        logger?.info(256, message = "Incoming call...")
        updateContacts(incomingCall.participants)
        incomingCall.remoteId = callRemoteId
        incomingCall.status = Call2.CallState.RINGING

        incomingCall.callEventsObservers.onCallStatusChanged(incomingCall, incomingCall.status)

        incomingCall.addCallEventsObserver(this)
        callsById[incomingCall.callId] = incomingCall
        callback(incomingCall)
        logger?.debug(256, message = "Incoming call: $incomingCall")
        callService?.joinChannel(callRemoteId)
    }

    override fun removeObserver(observer: IncomingCallObserver): CallClient {
        incomingCallObservers.remove(observer)
        return this
    }

    fun setUserSession(userSession: CallClientContacts?) {
        this.userSession = userSession
    }

    fun setConnection(conn: CallClientSession?) {
        connection = conn
    }

    /**
     * A blank userId fails before any state changes. If the current session is already
     * authenticated, it is returned unchanged; otherwise a new session replaces it and starting
     * begins.
     */
    override fun getAccessToken(userId: String, accessTokenProvider: suspend (Date) -> Result<String>): Result<CallClient2Connection> {
        logger?.info(256, message = "Requested connect callClient...")
        logger?.debug(256, message = "Connecting CallClient with: $connection")
        if(userId.isBlank()) {
            logger?.warn(256, message = "Can't connect CallClient, userId is empty or blank")
            return Result.failure(IllegalArgumentException("Can't connect CallClient, userId is empty or blank."))
        }
        when(connection?.state?.value) {
            is CallClient2Connection.AuthState.Authenticated -> {
                logger?.warn(256, message = "Can't connect CallClient is already connected")
            }
            else -> {
                sessionFlow.value = SessionState.Starting
                setConnection(CallClientSession(userId, accessTokenProvider, scope, logger))
                triggerStart()
            }
        }
        return Result.success(connection!!)
    }

    /**
     * Setting Stopping first is what lets resetCalls proceed. A second close while stopping or
     * stopped does nothing.
     */
    override fun close() {
        if(sessionFlow.value !is SessionState.Stopping && sessionFlow.value !is SessionState.Stopped) {
            logger?.info(256, message = "CallClient stopping...")
            sessionFlow.value = SessionState.Stopping
            resetCalls(null)
        }
    }

    /**
     * Publishes the event through the service; with no service, neither callback is invoked here.
     */
    override fun connect(customEvent: CustomEvent, success: (Any?) -> Unit, error: (errorResponse: String, message: String?) -> Unit) {
        callService?.publish(customEvent, success, error)
    }

    override fun onCallRequestFailed(requestId: String, request: CallException) {
    }

    override fun onCallConnected() {
    }

    /**
     * Setup errors are ignored here. Other errors lead to teardown only when the client is already
     * stopping or stopped.
     */
    override fun onCallError(call: Call2, reason: CallBaseException) {
        if(reason is CallSetupException) {
            return
        }
        logger?.info(256, message = "onCallError")
        logger?.debug(256, message = "onCallError call=$call reason =$reason")
        resetCalls(null)
    }

    override val calls: Map<String, Call2> get() = callsById

    override fun onCallEnded(call: Call2, endReason: Call2.CallEndReason) {
        logger?.info(256, message = "onCallEnded")
        logger?.debug(256, message = "onCallEnded call=$call endReason =$endReason")
        resetCalls(null)
    }

    override fun onCallStatusChanged(call: Call2, status: Call2.CallState) {
    }

    override fun removeListener(onCallCreationObserver: CallObserver) {
        callCreationObservers.remove(onCallCreationObserver)
    }

    /**
     * Joins by URL with no callees. If the client is not Ready, the call stays IDLE and
     * onSessionChanged may dial it later.
     */
    override fun login(requestId: String, url: String) {
        if(connection?.userId == null) {
            callCreationObservers.onCallRequestFailed(requestId, CallException("You need to invoke first the connect!!"))
            return
        }
        if(url.isBlank()) {
            callCreationObservers.onCallRequestFailed(requestId, CallException("You need to provide a valid url!!"))
            return
        }
        logger?.info(256, message = "Joining call...")
        val call = addCallIfAbsent(requestId, emptyList(), url, null)

        if(sessionFlow.value !is SessionState.Active.Ready) {
            logger?.error(256, message = "The callClient has not been started yet!!")
        } else {
            call.dial(callCreationObservers)
        }

        logger?.debug(256, message = "Joining call: $call \nwith: $url")
    }

    override fun addListener(onCallCreationObserver: CallObserver) {
        callCreationObservers.add(onCallCreationObserver)
    }

    /**
     * Same flow as login, but with callees and options. If the client is not Ready, the call stays
     * IDLE until the listing in onSessionChanged.
     */
    override fun dial(requestId: String, users: List<String>, callOptions: CallOptions?) {
        if(connection?.userId == null) {
            callCreationObservers.onCallRequestFailed(requestId, CallException("You need to invoke first the connect!!"))
            return
        }
        if(users.isEmpty()) {
            callCreationObservers.onCallRequestFailed(requestId, CallException("You need to provide one or more users to be called!!"))
            return
        }
        logger?.info(256, message = "Calling...")
        val call = addCallIfAbsent(requestId, users, null, callOptions)

        if(sessionFlow.value !is SessionState.Active.Ready) {
            logger?.error(256, message = "The callClient has not been started yet!!")
        } else {
            call.dial(callCreationObservers)
        }

        logger?.debug(256, message = "Created call: $call")
    }

    /**
     * Keeps the service's subscriptions in line with the registered observers. When no service
     * exists, only the observer list changes.
     */
    override fun removeConfigListener(observer: CustomEventObserver) {
        customEventObservers.remove(observer)
        callService?.unsubscribe(observer.eventNames)
    }

    /**
     * Without a service, the names are subscribed later by triggerStart, when it builds one.
     */
    override fun addConfigListener(observer: CustomEventObserver) {
        customEventObservers.add(observer)
        callService?.subscribe(observer.eventNames)
    }

    /**
     * Loads contacts for the new call's participants.
     */
    override fun onCallCreated(call: Call2) {
        updateContacts(call.participants)
    }

    override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) {
    }

    /**
     * Turns the service's callback API into suspend functions: each callback completes a
     * CompletableDeferred, and the function awaits it.
     */
    inner class DialingChannelContactActions : CallClientContacts.ContactsUpdater {
        override suspend fun fetchContact(id: String): Result<CallClientUser> {
            val def = CompletableDeferred<Result<CallClientUser>>()

            callService?.fetchUser(id, {
                def.complete(Result.success(it))
            }, { errorString ->
                def.complete(Result.failure(Throwable(errorString)))
            })

            return def.await()
        }

        override suspend fun updateDisplayDetails(name: String?, avatarUri: Uri?): Boolean {
            // With both values null, nothing is sent and the result is false.
            if(name == null && avatarUri == null) return false

            val def = CompletableDeferred<Boolean>()

            // Only http(s) avatars are forwarded
            val avatar = avatarUri?.toString()?.takeIf {
                URLUtil.isHttpUrl(it) || URLUtil.isHttpsUrl(it)
            }

            // A non-http(s) avatar is sent as null, so a name change can go out alone. The result
            // is the flag that the service reports.
            callService?.verifyUser(name, avatar) {
                def.complete(it)
            }

            return def.await()
        }

        /**
         * Removes the service topic for this contact id.
         */
        override suspend fun unsubscribe(id: String) {
            callService?.removeTopics(listOf(id))
        }
    }
}
