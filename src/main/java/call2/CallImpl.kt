/*
 * Runs one call as a state machine kept in status. It moves from IDLE through DIALING, or through
 * RINGING, ANSWERING and ANSWERED, to CONNECTING and CONNECTED, and it ends in ENDED or FAILED
 * through terminate. dial and answer ask dialingChannel to create, start or load the call. Their
 * success callbacks store remoteId, build the per-call channel in connectChannel and call
 * startConnecting. Events from dialingChannel and from the per-call channel arrive through the
 * listener overrides, which mostly check remoteId first, then update participant statuses and
 * notify observer proxies. terminate disconnects the channel, sends the end event and then clears
 * observers through release.
 */
package call2

import app.auth.HostConfig
import app.calls.ChatException
import app.calls.ClientListener
import app.networking.models.ActiveCall
import app.networking.models.CallClientCompanyDetails
import app.networking.models.CallClientConnectedUser
import app.networking.models.CallClientUser
import app.networking.models.CallHost
import app.networking.models.CallOptionResponse
import app.networking.models.RatingRequest
import app.socket.ConnectionState
import app.socket.SwitchboardApi
import app.socket.SwitchboardConnection
import app.socket.TypedSwitchboardConnection
import app.support.ExecutorProvider
import call.channel.CallChannel
import call.channel.ChatEventListener
import call.channel.MessageException
import call2.Call2.CallDirection
import call2.Call2.CallDirection.INCOMING
import call2.Call2.CallEndReason
import call2.Call2.CallRating
import call2.Call2.CallState
import call2.Call2.CallState.ANSWERED
import call2.Call2.CallState.ANSWERING
import call2.Call2.CallState.CONNECTED
import call2.Call2.CallState.CONNECTING
import call2.Call2.CallState.DIALING
import call2.Call2.CallState.ENDED
import call2.Call2.CallState.ENDING
import call2.Call2.CallState.FAILED
import call2.Call2.CallState.IDLE
import call2.Call2.CallState.RINGING
import call2.Call2.RecordingState
import kotlinx.serialization.encodeToString
import observer.ObserverCollection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import call.participant.BaseCallParticipants
import call.participant.ParticipantStatus
import app.webrtc.session.RoomToken
import z8.JsonConverter
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Date
import java.util.UUID
import kotlin.properties.Delegates

/**
 * callID is the local id used until the server assigns remoteId. When joinUrl is set, dial and
 * answer use startCall instead of createCall or loadProfile. The constructor registers this call
 * as an observer of dialingChannel, and only release removes it.
 */
internal class CallImpl(
    private val configuration: HostConfig,
    val connectedUserId: String,
    val callID: String = UUID.randomUUID().toString(),
    override var options: CallOptions?,
    override var direction: CallDirection = CallDirection.OUTGOING,
    override var participants : BaseCallParticipants,
    private val joinUrl: String? = null,
    val dialingChannel: SwitchboardApi
): IncomingCall, ClientListener, ChatEventListener {

    /**
     * The server-side call id, set in onCallCreated. Most listener callbacks ignore events
     * carrying another id, and id, equals and hashCode prefer it over callID once it is set.
     */
    var remoteId: String? = null
    /**
     * Set only by onSocketEvent when the call becomes CONNECTED. submitRating returns without
     * sending while it is null.
     */
    private var connectionId: String? = null

    /**
     * The room token the call connected with, for observers added after it came.
     */
    var roomToken: RoomToken? = null
        private set
    /**
     * The last recording state reported to observers. updateRecordingStatus compares against it so
     * that repeated states stay silent.
     */
    private var recordingStatus: RecordingState = RecordingState.STOPPED

    override var endReason: CallEndReason? = null

    override var isVideoEnabled = false

    /**
     * Remembers an upgradeCall made before the call could be upgraded, so onCallCreated can call
     * upgradeCall again once remoteId and options are known.
     */
    private var upgradeRequested = false

    /**
     * A lazily built dynamic proxy: each CallEventsObserverProxy method call is handled by an
     * ObserverCollection created with the default dispatcher. add, remove and clear go through
     * this same object.
     */
    val callEventsObservers : CallEventsObserverProxy by lazy {
        Proxy.newProxyInstance(CallEventsObserverProxy::class.java.classLoader,
            arrayOf<Class<*>>(CallEventsObserverProxy::class.java),
            ObserverCollection<CallEventsObserver>(ExecutorProvider.defaultDispatcher)) as CallEventsObserverProxy
    }

    /**
     * Built the same way for custom event observers. getObservers hands the current observer list
     * to a lambda, which connectChannel and request rely on.
     */
    val customEventsObservers: CustomEventObserverProxy by lazy {
        Proxy.newProxyInstance(CustomEventObserverProxy::class.java.classLoader,
            arrayOf<Class<*>>(CustomEventObserverProxy::class.java),
            ObserverCollection<CustomEventObserver>(ExecutorProvider.defaultDispatcher)) as CustomEventObserverProxy
    }

    /**
     * The per-call channel, created in connectChannel and set back to null in terminate. Every use
     * goes through ?., so calls made while it is null do nothing.
     */
    private var channel: TypedSwitchboardConnection? = null

    /**
     * True only between onCallCreated, when the caller is the connected user, and the next
     * onSocketEvent or terminate, which both reset it.
     */
    private var hostIsCurrentUser = false
    private val logger = configuration.logger

    /**
     * Used as an OkHttp client by submitRating to queue the rating POST.
     */
    private val httpClient = configuration.tracker

    /**
     * Holds the host jwt from connectChannel. submitRating sends it as the bearer token.
     */
    override var roomId: String? = null

    /**
     * Returns remoteId once the server has assigned it; before that it returns the local callID.
     */
    override val id: String get() = remoteId ?: callID

    override val callId: String get() = callID

    override val state: CallState get() = status

    override fun hangup() = end(CallEndReason.HungUp(), null)

    /**
     * Assigning the same value is silent. Any other value calls onCallStatusChanged on the proxy
     * from inside the setter, before the assigning method goes on.
     */
    var status: CallState by Delegates.observable(IDLE) { _, old, new ->
        if (old != new) {
            callEventsObservers.onCallStatusChanged(this@CallImpl, new)
        }
    }

    init {
        // Subscribing at construction means replies for this call are seen from the first dial or
        // answer. release undoes it.
        dialingChannel.addObserver(this)
    }

    /**
     * Returns true only for statuses other than Joined, Idle, Ringing and Declined.
     * onMessageReceived uses it to see whether every callee has reached such a status.
     */
    private fun isActiveParticipant(status: ParticipantStatus): Boolean {
        return status != ParticipantStatus.ActiveStatus.Joined
                        && status !is ParticipantStatus.Idle
                        && status !is ParticipantStatus.ActiveStatus.Ringing
                        && status !is ParticipantStatus.ActiveStatus.Declined
    }

    private fun updateRecordingStatus(status: RecordingState) {
        if(recordingStatus != status) {
            // Notifies only on a real change; the stored value is updated in both cases.
            callEventsObservers.onRecordingStateChanged(this, status)
        }
        recordingStatus = status
    }

    /**
     * Returns early for another call's id or an unknown alias. Participant observers hear only
     * when the status actually changes, so sending the same status twice is silent.
     */
    override fun onAuthResult(remoteId: String, userAlias: String, participantStatus: ParticipantStatus) {
        if (this.remoteId != remoteId) return
        participants.findParticipant(userAlias)?.let { user ->
            if (user.status != participantStatus) {
                user.status = participantStatus
                participants.getObservers().onParticipantStatusChanged(this, user)
            }
        }
    }

    override fun onError(exception: MessageException) {
        // Any message error on the channel fails the whole call, with the exception message as the
        // reason.
        terminate(FAILED, CallEndReason.CallEndReasonBase.Error(exception.message))
    }

    override fun onConnected(remoteId: String, userAlias: String) {
        if(remoteId != this.remoteId) return
        // Continues only when the alias belongs to a participant whose status is an ActiveStatus;
        // any other status, or no participant, returns with nothing changed.
        participants.findParticipant(userAlias).let { used ->
            when (used?.status) {
                is ParticipantStatus.ActiveStatus -> logger?.info(128, message = "User $userAlias, answered call $remoteId")
                else -> {
                    return
                }
            }
            // Only a callee with this alias is marked Ringing. startConnecting then does nothing
            // unless status is ANSWERED or DIALING.
            participants.findCallee(userAlias)?.let {
                 it.status = ParticipantStatus.ActiveStatus.Ringing
                 participants.getObservers().onParticipantStatusChanged(this, it)
                startConnecting()
            }
        }
    }

    /**
     * In FAILED or ENDED, the callback runs at once. In ENDING, this callback is not invoked,
     * because the earlier end already carries its own. Otherwise status becomes ENDING first, so
     * later hangups are refused.
     */
    override fun end(reason: CallEndReason.HungUp, callback: (()-> Unit)?) {
        when (status) {
            FAILED ->  {
                logger?.warn(128, message = "The call has already failed!")
                callback?.invoke()
            }
            ENDED -> {
                logger?.warn(128, message = "The call has already ended!")
                callback?.invoke()
            }
            ENDING ->  logger?.warn(128, message = "You can't hangUp a call that is already in a hanging up status!")
            else -> {
                status = ENDING
                fun end() { terminate(ENDED, reason).also { callback?.invoke() } }
                // With a remoteId, the server is told first, and the local terminate runs on both
                // success and error. Without one, for example while still DIALING, terminate runs
                // immediately.
                remoteId?.apply {
                    dialingChannel.sendCallState(this, reason,
                        onSuccess = { end() },
                        onError = { end() }
                    )
                } ?: end()
            }
        }
    }

    override fun onMessageReceived(userAlias: String) {
        // Ends the call with a Kicked reason that carries the given alias.
        terminate(ENDED, CallEndReason.CallEndReasonBase.Kicked(userAlias))
    }

    override fun onStatusChanged(user: CallClientUser,) {}

    override fun onMessageUpdated(remoteId: String, userId: String, reason: CallEndReason) {
       // Only for this call, and only when it is not already ENDED or FAILED, so observers get one
       // end event.
       if(this.remoteId == remoteId) {
           if(status != ENDED && status != FAILED) {
               logger?.debug(128, message = "The call has ended")
               terminate(ENDED, reason)
           }
       }
    }

    /**
     * Clears call-event and participant observers and stops listening on dialingChannel. Custom
     * event observers are left in place.
     */
    fun release() {
        callEventsObservers.clear()
        dialingChannel.removeObserver(this)
        participants.getObservers().clear()
    }

    fun startConnecting() {
        // Allowed only from ANSWERED or DIALING. Later triggers from onConnected, onCallCreated or
        // answer see CONNECTING and return; onSocketEvent makes the move to CONNECTED.
        if (status != ANSWERED && status != DIALING) return
        status = CONNECTING
        channel?.connect()
    }

    fun dial(creationObservers: CallObserver): CallImpl {
        // Runs only from IDLE, but always returns this so calls can be chained.
        if(status != IDLE) return this
        status = DIALING

        // Maps server codes to exceptions: current_user_busy gives AlreadyInCallException,
        // all_users_busy gives CalleesBusyException, and anything else gives a CallException with
        // the message. The call is terminated as FAILED before the creation observer hears of it.
        val error: (String?, String) -> Unit = { code, message ->
            terminate(FAILED, CallEndReason.CallEndReasonBase.Error(message))
            when (code) {
                "current_user_busy" -> AlreadyInCallException
                "all_users_busy" -> CalleesBusyException
                else -> CallException(message)
            }.also { exception ->  creationObservers.onCallRequestFailed(callID, exception)  }
        }
        val success: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit = { callId, callHost, voiceOptions, callParticipants ->
            onCallCreated(callId, callHost, voiceOptions, callParticipants, creationObservers)
        }


        if(joinUrl == null) {
            // Without joinUrl, a new call is created from the callee ids, so callees must be
            // non-null here or !! throws. Missing options default to CallOptions().
            val callees = participants.callees!!.map { it.userId }
            dialingChannel.createCall(callees, options ?: CallOptions(), success, error)
        } else {
            dialingChannel.startCall(joinUrl, success, error)
        }

        return this
    }

    /**
     * Sets status and endReason first, so the observers notified below already see the final
     * state. It has no state check of its own; end and onMessageUpdated guard against running it
     * twice.
     */
    fun terminate(status: CallState, endReason: CallEndReason) {
        logger?.debug(128, message = "Disposing call...")
        this.status = status
        this.endReason = endReason

        // If callees is null, the whole chain is null and no participant is touched. Otherwise
        // each caller or callee whose status is not an ActiveStatus becomes Joined and is
        // reported.
        participants.callees?.plus(participants.caller)?.forEach {
            when(it.status){
                is ParticipantStatus.ActiveStatus -> {}
                else -> {
                    it.status = ParticipantStatus.ActiveStatus.Joined
                    participants.getObservers().onParticipantStatusChanged(this, it)
                }
            }
        }

        hostIsCurrentUser = false
        channel?.removeObserver(this)
        channel?.disconnect()
        channel = null
        // Reports STOPPED only if recording was STARTED, because updateRecordingStatus compares
        // states.
        updateRecordingStatus(RecordingState.STOPPED)

        logger?.debug(128, message = "Hanging up call...")
        // An Error reason reaches observers as onCallError with a CallBaseException; every other
        // reason goes to onCallEnded.
        when (endReason) {
            is CallEndReason.CallEndReasonBase.Error -> callEventsObservers.onCallError(this, CallBaseException(endReason.description))
            else -> callEventsObservers.onCallEnded(this, endReason)
        }

        // Runs after the end notification, so current observers still receive it before the lists
        // are cleared.
        release()

        logger?.info(128, message = "Disposed call: $this")
    }

    /**
     * IDLE counts as finished, so a call that was never dialed also reports true.
     */
    fun isFinished(): Boolean = status == IDLE || status == ENDED || status == FAILED

    /**
     * The success path of dial. It stores the server id and participants and rebuilds options from
     * the response, using RecordingMode.NONE and a duration of 0 when the response has no values.
     */
    fun onCallCreated(callID: String,
                      callToken: CallHost,
                      voiceOptions: CallOptionResponse?,
                      participants: BaseCallParticipants,
                      creationObservers: CallObserver) {
        this.remoteId = callID
        this.participants = participants
        options = CallOptions(recording = voiceOptions?.recording ?: RecordingMode.NONE,
            duration = voiceOptions?.duration ?: 0,
            callType = voiceOptions?.callType,
            creationDate = voiceOptions?.creationDate)
        hostIsCurrentUser = participants.caller.userId == connectedUserId

        // The call was hung up while creation was pending. For example, end during DIALING has no
        // remoteId, so it terminated at once. The server is then told about the hangup and nothing
        // else happens.
        if(status == ENDED || status == FAILED) {
            dialingChannel.sendCallState(remoteId = callID, reason = CallEndReason.HungUp(), onSuccess = null, onError = null)
        } else {

            // remoteId is already set at this point, so a retried upgrade can pass its remoteId
            // check if the new options allow it.
            if (upgradeRequested) {
                upgradeCall()
            }

            connectChannel(callID, callToken)

            creationObservers.onCallCreated(this)

            // A caller other than the connected user makes this an incoming call that counts as
            // answered.
            if (participants.caller.userId != connectedUserId) {
                status = ANSWERED
                direction = INCOMING
            } else {
                val isRinging = participants.callees
                    ?.any { it.status is ParticipantStatus.ActiveStatus.Ringing } ?: false

                // The outgoing call waits; onConnected calls startConnecting once a callee starts
                // ringing.
                if(!isRinging) return
            }
            startConnecting()
        }
    }

    fun connectChannel(remoteId: String, callHost: CallHost) {
        // Ignores stale ids. The channel replaces any previous one, and this call subscribes to it
        // before any custom event names are added.
        if (remoteId != this.remoteId) return
        channel = CallChannel(connectedUserId, configuration, host = callHost)
        roomId = callHost.jwt
        channel!!.addObserver(this)
        // Observers added before the channel existed listen on it too.
        customEventsObservers.getObservers { it.forEach { observer -> channel?.subscribe(observer.eventNames) } }
    }

    override fun request(event: CustomEvent, success: (Any?) -> Unit, error: (String, String) -> Unit) {
        // Only the first custom observer whose eventNames contains the event name handles it. With
        // no such observer, neither success nor error is called.
        customEventsObservers.getObservers {
            val observer = it.firstOrNull { observer -> observer.eventNames.contains(event.eventName) }
            observer?.onCustomEvent(event, success, error)
        }
    }

    override fun onItemsReceived(activeCalls: List<ActiveCall>) {}
    override fun onConnected(channel: SwitchboardConnection<*,*>) {
        // When a per-call channel connects, recording is reset to STOPPED; observers hear only if
        // it was STARTED.
        if(channel is TypedSwitchboardConnection) {
            updateRecordingStatus(RecordingState.STOPPED)
        }
    }
    override fun sendCustomEvent(customEvent: CustomEvent, success: ((Any?) -> Unit)?, error: ((String, String) -> Unit)?): Call2 {
        // With no channel, the event is dropped and neither callback runs.
        channel?.publish(customEvent, { success?.invoke(it) }, { code, message -> error?.invoke(code, message) })
        return this
    }

    override fun onConnectionError(userAlias: String) {
        logger?.info(128, message = "User $userAlias, is in call")
        // Marks the alias Idle through onAuthResult. remoteId must already be set, or !! throws.
        onAuthResult(remoteId!!, userAlias, ParticipantStatus.Idle)
    }

    override fun onSocketEvent(roomToken: RoomToken, connectionId: String?) {
        // Only the first socket event while CONNECTING moves the call to CONNECTED. It stores
        // connectionId for rating and the room token for late observers, then passes the token to
        // the observers.
        if (status != CONNECTING) return

        status = CONNECTED
        hostIsCurrentUser = false
        this.connectionId = connectionId
        this.roomToken = roomToken
        callEventsObservers.onCustomEvent(this, roomToken)
    }


    override fun onDisconnected(channel: SwitchboardConnection<*,*>) {
        // Only the per-call channel matters here. It is disconnected again only when the call has
        // already reached ENDED or FAILED.
        if (channel !is TypedSwitchboardConnection) return
        logger?.info(128, message = "Disconnect call channel, call has already been ended withs status = $status!")

        if (status == ENDED || status == FAILED) {
            channel.disconnect()
        }
    }

    /**
     * Calls match by remoteId. While this call has none, they match only if the callIDs are equal
     * and the other call also has no remoteId. Example: both remoteIds null with callIDs A and A
     * gives true; A and B gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (CallImpl::class.java != other?.javaClass) return false
        other as CallImpl
        if (remoteId == null && callID != other.callID) return false
        if (remoteId != other.remoteId) return false
        return true
    }

    override fun hashCode(): Int {
        // Consistent with equals. The value changes when onCallCreated assigns remoteId.
        return remoteId?.hashCode() ?: callID.hashCode()
    }

    override fun onTimeUpdated(expiresAt: Date) {}

    override fun answer(callback: (() -> Unit)?) {

        // Only a RINGING call can be answered; status becomes ANSWERING before the request is
        // sent.
        if (status != RINGING) {
            logger?.warn(128, message = "You can't answer a call that is not in a ringing status! The call is currently status = $status")
            return
        }

        status = ANSWERING
        if(joinUrl != null) {
            logger?.debug(128, message = "Join already answered call...")
            // The success path sets ANSWERED and runs the callback before building the channel and
            // starting to connect. On error the call fails, and the callback still runs.
            dialingChannel.startCall(joinUrl, onSuccess = { _, callHost, _, _ ->
                status = ANSWERED
                callback?.invoke()
                connectChannel(remoteId!!, callHost)
                startConnecting()
                logger?.info(128, message = "Call answered $this")
            }, onError = { _, error ->
                logger?.error(128, message = "Call answer error $error $this")
                terminate(FAILED, CallEndReason.CallEndReasonBase.Error(error))
                callback?.invoke()
            })
            return
        }

        logger?.debug(128, message = "Answering call...")
        // Without joinUrl, the host comes from the profile loaded for remoteId, which must already
        // be set.
        dialingChannel.loadProfile(
            remoteId!!, { callProfile ->
                status = ANSWERED
                callback?.invoke()
                connectChannel(remoteId!!, callProfile)
                startConnecting()
                logger?.info(128, message = "Call answered $this")
            }, {
                logger?.error(128, message = "Call answer error $it $this")
                terminate(FAILED, CallEndReason.CallEndReasonBase.Error(it))
                callback?.invoke()
            }
        )
    }

    override fun onUserRemoved(remoteId: String, userAlias: String) {
        if(remoteId == this.remoteId) {
            // Acts only for a participant not yet upgraded. addParticipant returns the updated
            // entry, which is reported as AUDIO_VIDEO. When video is not yet enabled, it is
            // enabled and onCallConnected is sent; a null result only logs.
            val isUpgraded = participants.findParticipant(userAlias)?.isUpgraded ?: false
            if(!isUpgraded) {
                logger?.info(128, message = "User $userAlias, upgraded call type from audio to video $remoteId")
                participants.addParticipant(userAlias)?.let {
                    participants.getObservers().onParticipantCallTypeChanged(this, it, CallType.AUDIO_VIDEO)
                    if(!isVideoEnabled) {
                        isVideoEnabled = true
                        callEventsObservers.onCallConnected()
                    }
                } ?: run {
                    logger?.error(128, message = "The user $userAlias, upgraded call type from audio to video $remoteId is not a participant of this call!!!")
                }
            }
        }
    }

    override fun onMessageReceived(remoteId: String, userAlias: String, reason: CallEndReason) {
        if(remoteId != this.remoteId) return
        // Continues only for a participant whose status is an ActiveStatus.
        participants.findParticipant(userAlias).let { used ->
            when (used?.status) {
                is ParticipantStatus.ActiveStatus  -> logger?.info(128, message = "User $userAlias, declined call $remoteId with reason $reason")
                else -> {
                    return
                }
            }
            var isCompleted = true
            participants.callees?.forEach {
                if(it.userId == userAlias) {
                    // DialTimeout and Timeout make the callee Disconnected; any other reason makes
                    // it Connecting.
                    it.status = when (reason) {
                        CallEndReason.CallEndReasonBase.DialTimeout, CallEndReason.CallEndReasonBase.Timeout ->
                            ParticipantStatus.ActiveStatus.Disconnected
                        else -> ParticipantStatus.ActiveStatus.Connecting
                    }
                    participants.getObservers().onParticipantStatusChanged(this, it)
                }
                // Checked after this callee's update. Example: with two callees, one Disconnected
                // and the sender now Connecting, the call ends; if the other were still Ringing,
                // it goes on.
                isCompleted = isCompleted && isActiveParticipant(it.status)
            }
            if(isCompleted) {
                terminate(ENDED, CallEndReason.CallEndReasonBase.AnsweredOnAnotherCall)
            }
        }
    }

    override fun onClose(userAlias: String) {
        logger?.info(128, message = "User $userAlias has left the call")
        // Marks the alias Failed through onAuthResult; remoteId must already be set.
        onAuthResult(remoteId!!, userAlias, ParticipantStatus.ActiveStatus.Failed)
    }

    override fun onReconnecting(channel: SwitchboardConnection<*,*>) {
        // The call ends when the reconnecting channel is a per-call channel, when there is no
        // per-call channel, or when that channel's state is DISCONNECTED. Only a different kind of
        // channel, while a live per-call channel exists, is ignored.
        if (channel !is TypedSwitchboardConnection && this.channel != null && this.channel?.state != ConnectionState.DISCONNECTED) return
        terminate(ENDED, CallEndReason.CallEndReasonBase)
    }
    override fun onStateUpdated(enabled: Boolean) {
        // true maps to STARTED and false to STOPPED; observers hear only of changes.
        updateRecordingStatus(if (enabled) RecordingState.STARTED else RecordingState.STOPPED)
    }

    override fun onError(reason: ChatException) {}
    override fun onSessionChanged(user: CallClientConnectedUser, company: CallClientCompanyDetails) {}

    override fun removeCustomEventObserver(observer: CustomEventObserver): Call2 {
        // Unsubscribes from the channel before removing the observer. With no channel, only the
        // removal happens.
        channel?.unsubscribe(observer.eventNames)
        customEventsObservers.remove(observer)
        return this
    }

    override fun addCustomEventObserver(observer: CustomEventObserver): Call2 {
        // With no channel yet, connectChannel subscribes these event names later.
        customEventsObservers.add(observer)
        channel?.subscribe(observer.eventNames)
        return this
    }

    override fun toString(): String {
        return "Call(options=$options, direction=$direction, participants=$participants, remoteId=$remoteId, status=$status, endReason=$endReason)"
    }

    override fun submitRating(rating: CallRating) {
        // Runs only after ENDED or FAILED, and only if the call once reached CONNECTED and so has
        // a connectionId; otherwise it returns silently.
        if(status != ENDED && status != FAILED) return
        val connectionId = connectionId ?: return
        val json = JsonConverter.json.encodeToString(RatingRequest(rating.satisfactionLevel, rating.feedback, connectionId))
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        // Posts the JSON rating to the rate path under appId, with roomId as the bearer token;
        // roomId must be set or !! throws.
        val request = Request.Builder()
            .url("${configuration.appId}/connect/api/rate")
            .addHeader("Authorization", "Bearer ${roomId!!}")
            .post(body).build()
        // The request is queued, and its outcome is only logged. runCatching catches exceptions
        // thrown by newCall or enqueue.
        runCatching {
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e : IOException) {
                    logger?.error(128, message = "Error rating call ${this@CallImpl}, reason=${e.localizedMessage}")
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response whether or not the call succeeded.
                    response.use {
                        if (it.isSuccessful) {
                            logger?.verbose(128, message = "Call rated successfully.")
                        } else {
                            logger?.error(128, message = "Error rating call ${this@CallImpl}, reason=HTTP ${it.code}")
                        }
                    }
                }
            })
        }.onFailure {
            logger?.error(128, message = "Error rating call $this, reason=${it.localizedMessage}")
        }
    }

    /**
     * apply returns this call, so observer registration can be chained.
     */
    override fun addCallEventsObserver(observer: CallEventsObserver): Call2 = apply { callEventsObservers.add(observer)}
    override fun removeCallEventsObserver(observer: CallEventsObserver): Call2 = apply { callEventsObservers.remove(observer) }

    override fun upgradeCall() {
        // Set first, so an upgrade asked for too early is retried by onCallCreated. It is cleared
        // only once the call is AUDIO_UPGRADABLE and has a remoteId.
        upgradeRequested = true
        if(options?.callType != CallType.AUDIO_UPGRADABLE || remoteId == null) {
            logger?.error(128, message = "failed to upgrade, call is not upgradable ( callType = ${options?.callType} ) ")
            return
        }
        logger?.debug(128, message = "Upgrading call type from audio to audio&video...")
        upgradeRequested = false
        // On success, the connected user's entry is upgraded the same way onUserRemoved upgrades
        // others. On failure, observers get a CallSetupException.
        dialingChannel.sendMessage(remoteId!!, {
            val isUpgraded = participants.findParticipant(connectedUserId)?.isUpgraded ?: false
            if(!isUpgraded) {
                participants.addParticipant(connectedUserId)?.let {
                    participants.getObservers().onParticipantCallTypeChanged(this, it, CallType.AUDIO_VIDEO)
                    if(!isVideoEnabled) {
                        isVideoEnabled = true
                        callEventsObservers.onCallConnected()
                    }
                } ?: run {
                    logger?.error(128, message = "The user $connectedUserId, upgraded call type from audio to video $remoteId is not a participant of this call!!!")
                }
            }
        }) {
            logger?.error(128, message = "failed to upgrade call reason= $it")
            callEventsObservers.onCallError(this, CallSetupException(it))
        }
    }


}
