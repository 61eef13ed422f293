/*
 * Plays call progress sounds by turning call, room and audio-routing events into one
 * CallSoundsState held in stateFlow, whose collector starts each new state. Most events end in
 * updateForCall, which picks the state from the call's status, the room connection and whether any
 * participant is seen. Start and error events from the call module set Connected or Ended
 * directly. The AppGraph audio session starts on a created call, a failed request or any status
 * other than RINGING, and is disposed when playback stops. The main shared state is currentCall,
 * activityRef, started and speakerRouted.
 */
package app.call.audio

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import app.audio.routing.LastConnectedDeviceRoutingStrategy
import app.call.CallActivityListener
import app.call.CallEventListener
import app.call.CallException
import app.call.CallModuleImpl
import app.call.device.isActivityInForeground
import app.call.device.BroadcastSender
import app.call.device.isSeenBySomeone
import app.call.device.isSeenBySomeoneFlow
import app.call.controls.connectionState
import app.call.controls.participants
import app.call.sounds.CallSoundsState
import app.callclient.IncomingCallObserver
import app.config.Stream
import audio.device.AppGraph
import audio.device.AudioDeviceObserver
import audio.device.AudioOutputOptions
import audio.device.AudioSessionOptions
import audio.device.BluetoothDiscoveryOptions
import audio.device.audioCallSessionOptions
import device.AudioPriorityLogger
import audio.router.RouterException
import call.CallInfoHolder
import call.audio.AudioDevice
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver
import call2.CallObserver
import call2.CallType
import call2.IncomingCall
import call2.CallException as CallRequestException
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.utils.LifecycleStateObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import publication.api.Publication
import sdk.client.PrivatorSDK as SdkClient
import subscriber.Subscriber
import app.webrtc.session.ConnectionState
import app.webrtc.session.Participant
import app.webrtc.session.RoomSession
import app.webrtc.session.RoomToken
import app.webrtc.session.SessionEvents
import java.lang.ref.WeakReference

/**
 * Construction registers listeners with callModule and its call client. scope runs the state
 * collector, the foreground-service and room collectors, and the launches from router and room
 * callbacks; publisherScope in roomObserver is a separate scope.
 */
internal class CallSoundsPlayer(
    val callModule: CallModuleImpl,
    val scope: CoroutineScope = MainScope()
) {

    /**
     * True between startSession and release. Both check it, so the AppGraph session is started and
     * disposed at most once per cycle.
     */
    private var started = false

    private var speakerRouted = false

    /**
     * Set when a call is created or comes in, and cleared only when that same call reaches ENDED
     * or FAILED.
     */
    private var currentCall: Call2? = null

    /**
     * Empty until an activity attaches, so isActivityActive returns false and the foreground-only
     * branches of updateForCall are skipped.
     */
    private var activityRef: WeakReference<AppCompatActivity> = WeakReference(null)

    private val callListener = CallListener()

    private val sdkCallObserver = CallStateListener()

    /**
     * Added to AudioCallSessionObserverProvider while the session runs. Only device selection
     * affects the sounds; every other callback here does nothing.
     */
    private val audioOutputListener = object : AudioDeviceObserver {
        override fun onDeviceAttached(
            current: AudioDevice?,
            attachedAudioOutputDevice: AudioDevice,
            availableOutputs: List<AudioDevice>
        ) = Unit

        override fun onDeviceDetached(
            current: AudioDevice?,
            detachedAudioOutputDevice: AudioDevice,
            availableOutputs: List<AudioDevice>
        ) = Unit

        override fun onConnectionFailed(
            current: AudioDevice?,
            connectionFailedAudioOutputDevice: AudioDevice,
            routingException: RouterException,
            availableOutputs: List<AudioDevice>
        ) = Unit

        override fun onDeviceSelected(
            current: AudioDevice?,
            selected: AudioDevice?,
            availableOutputs: List<AudioDevice>,
            isAutoSelection: Boolean
        ) {
            // This is true only when the router picks NoneDevice on its own. While it is set,
            // updateForCall returns early and all sounds are cleared. Any manual selection, or any
            // other device, resets it and re-evaluates the current call. Observers are called off the
            // main thread: the sounds are changed on the scope, so a state cleared and set again
            // here is not merged into no change.
            speakerRouted = isAutoSelection && selected is AudioDevice.NoneDevice
            scope.launch { if (speakerRouted) clearState(true) else currentCall?.also { updateForCall(it) } }
        }

        override fun onDeviceAdded(
            current: AudioDevice?,
            addedDevice: AudioDevice?,
            availableOutputs: List<AudioDevice>
        ) = Unit

        override fun onDeviceUpdated(
            current: AudioDevice?,
            updatedAudioOutputDevice: AudioDevice,
            availableOutputs: List<AudioDevice>
        ) = Unit
    }

    /**
     * Setting null, as clearState does, starts nothing because of filterNotNull. As a StateFlow,
     * an equal value emits nothing, and fast successive values may be conflated, so the collector
     * sees only the latest.
     */
    private val stateFlow = MutableStateFlow<CallSoundsState?>(null).apply {
        filterNotNull().onEach { it.start() }.onEach {
            // After start, Connected and Ended go straight to stopPlayback(false), which resets
            // the flow to null and releases the audio session, so either one ends the cycle that
            // startSession began.
            if (it is CallSoundsState.Connected || it is CallSoundsState.Ended) stopPlayback(false)
        }.launchIn(scope)
    }

    /**
     * This init block must follow the field declarations: Kotlin runs initializers in order, and
     * callListener and sdkCallObserver would otherwise still be null here.
     */
    init {
        callModule.removeListener(sdkCallObserver)
        callModule.registerStateObserver(sdkCallObserver)
        callModule.callClient.removeObserver(callListener)
        callModule.callClient.addObserver(callListener)
        callModule.callClient.addListener(callListener)

        // Ringing in updateForCall needs the foreground service up or an activity in the
        // foreground, so the current call is re-evaluated when the service comes up.
        CallForegroundService.foregroundState
            .filter { it }
            .onEach { currentCall?.also { call -> updateForCall(call) } }
            .launchIn(scope)
    }

    /**
     * A collected or destroyed activity counts as inactive; otherwise the foreground check
     * decides.
     */
    private fun isActivityActive(): Boolean {
        val activity = activityRef.get() ?: return false
        if (activity.isDestroyed) return false
        return activity.isActivityInForeground()
    }

    /**
     * Ringing is dropped when canPlaySounds says no. Repeating the current state returns early, so
     * the running sound is not stopped and restarted. Otherwise the old sound is stopped with the
     * given flag and the new state is set from the stopSounds callback. Example: Waiting then
     * Waiting changes nothing; Waiting then Reconnecting stops Waiting first.
     */
    private fun updateState(state: CallSoundsState, clear: Boolean) {
        if (state is CallSoundsState.Ringing && !canPlaySounds()) return
        if (stateFlow.value == state) return
        clearState(clear) { stateFlow.value = state }
    }

    /**
     * The flow is reset to null inside the stopSounds callback before andThen runs, so a state
     * equal to the stopped one still counts as a change when set again.
     */
    private fun clearState(clear: Boolean, andThen: (() -> Unit)? = null) {
        CallSoundsState.stopSounds({
            stateFlow.value = null
            andThen?.invoke()
        }, clear)
    }

    /**
     * Stops the sound and, in the same callback, disposes the audio session if one was started.
     */
    private fun stopPlayback(clear: Boolean) {
        clearState(clear) { release() }
    }

    /**
     * The only non-private entry point. It stops with clear set to true and releases the session.
     */
    internal fun stop() {
        stopPlayback(true)
    }

    /**
     * The first matching branch wins, so the order of the branches below decides which sound
     * plays.
     */
    private fun updateForCall(call: Call2) {
        val state = call.state
        // Every status other than IDLE, ENDING, ENDED and FAILED counts as active, RINGING and
        // DIALING included.
        val callIsActive =
            state != Call2.CallState.IDLE && state != Call2.CallState.ENDED && state != Call2.CallState.ENDING && state != Call2.CallState.FAILED
        // Null when the module has no model for this id or no room yet. The branches below then
        // skip the reconnecting check and treat participants as unseen.
        val callModel = callModule.callsById[call.callId]?.callState?.value

        if (speakerRouted) return

        // Outside these two conditions, RINGING falls through to the branches below.
        if (CallForegroundService.foregroundState.value || isActivityActive()) {
            if (state == Call2.CallState.RINGING) {
                updateState(CallSoundsState.Ringing, true)
                return
            }
        }
        when {
            state == Call2.CallState.DIALING -> updateState(CallSoundsState.Dialing, true)
            callIsActive && callModel?.connectionState == ConnectionState.RECONNECTING -> updateState(CallSoundsState.Reconnecting, true)
            // The != true test also holds when callModel or its participants are null. So an
            // active call with no known room plays Waiting, without clearing, until a participant
            // is seen.
            callIsActive && callModel?.participants?.any { it.isSeenBySomeone } != true -> {
                updateState(CallSoundsState.Waiting, false)
            }
            // Only these three end reasons, and only with a foreground activity, give the Ended
            // sound. Other end reasons fall through to the next branches.
            isActivityActive() && (call.endReason is Call2.CallEndReason.CallEndReasonBase.Error || call.endReason is Call2.CallEndReason.CallEndReasonBase.UserDisconnected || call.endReason is Call2.CallEndReason.CallEndReasonBase.Timeout) -> updateState(
                CallSoundsState.Ended,
                true
            )
            // Example: a call that reached ENDED while the activity is in the background stops
            // playback and disposes the session.
            !isActivityActive() && !callIsActive -> stopPlayback(false)
            // Reached by inactive calls with a foreground activity and some other end reason, or
            // none.
            isActivityActive() && !callIsActive -> updateState(CallSoundsState.Connected, true)
            // Example: an active call that is not reconnecting and has one participant seen misses
            // every earlier branch and lands here. This silences Waiting without setting a new
            // state.
            state != Call2.CallState.ENDED && callModel?.participants?.any { it.isSeenBySomeone } == true -> clearState(
                false
            )
        }
    }

    /**
     * Consulted only for Ringing. Notification settings decide, unless LifecycleStateObserver
     * reports foreground and BroadcastSender.isAppForeground reports false; in that case ringing
     * is allowed.
     */
    private fun canPlaySounds(): Boolean = when {
        !LifecycleStateObserver.isInForeground() || BroadcastSender.isAppForeground(ContextRetainer.context) -> areNotificationsAllowed()
        else -> true
    }

    /**
     * Both checks depend on the API level. Below 24, notifications count as enabled; below 29,
     * they never count as paused for this package.
     */
    private fun areNotificationsAllowed(): Boolean {
        val manager =
            ContextRetainer.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationsAllowed = if (Build.VERSION.SDK_INT >= 24) {
            manager.areNotificationsEnabled()
        } else true
        val notificationsPaused = if (Build.VERSION.SDK_INT >= 29) {
            manager.areNotificationsPaused()
        } else false
        return notificationsAllowed && !notificationsPaused
    }

    /**
     * A room listener bound to one call, which re-evaluates that call on room events.
     * onCallConnected attaches it and resets it when a newer room replaces it.
     */
    private fun roomObserver(call: Call2) = object : SessionEvents {
        // Holds the participant collectors in its own MainScope, so onReset can cancel them
        // without touching scope.
        private val publisherScope = MainScope() + CoroutineName("publisherConnected")

        override fun onReset() {
            // Cancelling this job is final: collectors that onParticipantAdded later launches into
            // publisherScope never run.
            publisherScope.coroutineContext.cancel()
        }

        override fun onPeerConnected(stream: Stream) = Unit
        override fun onConnectionStateChanged(state: ConnectionState) = Unit
        override fun onRoomLeft() {
            // Leaving the room can change the outcome, for example to Connected or to stopping
            // playback, so the call is re-evaluated.
            scope.launch { updateForCall(call) }
        }

        override fun onPeerDisconnected(stream: Stream) = Unit
        override fun onDisconnected() {
            scope.launch {
                // The reset comes first, so this session's participant collectors stop before the
                // call is re-evaluated.
                onReset()
                updateForCall(call)
            }
        }

        override fun onTrackAdded(subscriber: Subscriber) = Unit
        override fun onTrackRemoved(subscriber: Subscriber) = Unit
        override fun onParticipantAdded(publisher: Publication) {
            // Only a change to seen triggers a re-evaluation; a participant becoming unseen does
            // not.
            publisher.isSeenBySomeoneFlow.filter { it }
                .onEach { updateForCall(call) }
                .launchIn(publisherScope)
        }

        override fun onParticipantUpdated(publisher: Publication) = Unit
        override fun onTrackUpdated(subscriber: Subscriber) = Unit
        override fun onError(reason: String) {
            // An error only stops participant tracking and leaves the current sound as it is.
            scope.launch { onReset() }
        }

        override fun onParticipantRemoved(publisher: Publication) = Unit

        override fun onJoinedRoom(roomActor: Participant, error: String, message: String) = Unit

        override fun onPeerReady(stream: Stream) = Unit
        override fun onParticipantLeft(roomActor: Participant) = Unit
    }

    private fun setCurrentCall(call: Call2?) {
        currentCall = call
    }

    /**
     * A Ringing sound that is still playing is stopped before the session starts.
     */
    private fun startSession() {
        if (started) return
        if (stateFlow.value == CallSoundsState.Ringing) clearState(true)

        // The initial device for the routing strategy. AUDIO_VIDEO calls start on the loudspeaker
        // and other call types on the earpiece; a missing call, options or type falls back to the
        // loudspeaker.
        var type : AudioDevice = currentCall?.options?.callType?.let {
            if (it == CallType.AUDIO_VIDEO) AudioDevice.LoudspeakerDevice()
            else AudioDevice.EarpieceDevice()
        } ?: AudioDevice.LoudspeakerDevice()
        // Set before the session is built, so any startSession call made while start runs returns
        // at the guard.
        started = true
        val session = audioCallSessionOptions(AudioSessionInit(type))
        AudioCallSessionObserverProvider.observers.remove(audioOutputListener)
        AudioCallSessionObserverProvider.observers.add(audioOutputListener)

        // The logger is set before start and cleared after dispose in release, so LogDelegate is
        // in place for the whole session.
        with(AppGraph.instance) {
            setLogger(LogDelegate())
            start(
                context = ContextRetainer.context,
                codec = session,
                availableOutputs = AudioCallSessionObserverProvider.observers
            )
        }
    }
    /**
     * Does nothing unless a session is running. Clearing started lets a later startSession begin a
     * new session.
     */
    private fun release() {
        if (!started) return
        started = false
        with(AppGraph.instance) {
            dispose()
            setLogger(null)
        }
        AudioCallSessionObserverProvider.observers.remove(audioOutputListener)
    }

    /**
     * Reacts to activity attachment and call start, connect and error events from callModule.
     */
    private inner class CallStateListener : CallActivityListener, CallEventListener {

        override fun onActivityAttached(
            call: CallInfoHolder,
            activity: WeakReference<AppCompatActivity>
        ) {
            // Stored even when the call id is unknown, so later updates see this activity.
            activityRef = activity

            val callModel = callModule.callsById[call.callInfo.callId] ?: return
            callModel.ongoingCall?.let { updateForCall(it) }
        }

        override fun onActivityDetached(
            call: CallInfoHolder,
            activity: WeakReference<AppCompatActivity>
        ) = Unit

        override fun onActivityError(
            call: CallInfoHolder,
            activity: WeakReference<AppCompatActivity>,
            error: CallException
        ) = Unit

        /**
         * Tracks the current room subscription, so a new room session replaces the old listener
         * instead of adding another.
         */
        private var roomCollector: Job? = null

        private var observedRoom: RoomSession? = null

        private var roomListener: SessionEvents? = null

        override fun onCallConnected(call: CallInfoHolder) {
            val callModel = callModule.callsById[call.callInfo.callId] ?: return
            // The previous collector is cancelled first, so repeated connects leave only one
            // collector.
            roomCollector?.cancel()
            roomCollector = callModel.callState.filterNotNull().onEach { collaboration ->
                callModel.ongoingCall?.let {
                    // The previous room loses its listener and has its participant collectors
                    // cancelled before the new room is observed.
                    roomListener?.let { old -> observedRoom?.withoutListener(old); old.onReset() }
                    val observer = roomObserver(it)
                    observedRoom = collaboration
                    roomListener = observer
                    collaboration.withListener(observer)
                    updateForCall(it)
                }
            }.launchIn(scope)
        }

        override fun onCallEnded(call: CallInfoHolder) = Unit

        override fun onCallError(call: CallInfoHolder, callException: CallException) =
            handleCallException(call, callException)

        override fun onCallStarted(call: CallInfoHolder) =
            handleCallException(call, null)

        /**
         * Bypasses updateForCall and so ignores speakerRouted. With a foreground activity, an
         * error gives Ended and a start gives Connected; otherwise playback stops and the session
         * is disposed.
         */
        private fun handleCallException(call: CallInfoHolder, error: CallException?) {
            if (isActivityActive()) {
                when {
                    error != null -> updateState(CallSoundsState.Ended, true)
                    else -> updateState(CallSoundsState.Connected, true)
                }
            } else stopPlayback(false)
        }
    }

    /**
     * Listens to the call client for created and incoming calls, then to each such call's own
     * events.
     */
    private inner class CallListener : CallEventsObserver, IncomingCallObserver, CallObserver {
        override fun onCustomEvent(call: Call2, token: RoomToken) = Unit

        override fun onCallCreated(call: Call2) {
            setCurrentCall(call)
            call.addCallEventsObserver(this)
            startSession()
            // A dialed call is created already DIALING, with no status change to follow.
            updateForCall(call)
        }
        /**
         * Unlike onCallCreated, an incoming call does not start the session here. It starts once
         * its status leaves RINGING.
         */
        override fun onIncomingCall(call: IncomingCall) {
            setCurrentCall(call)
            call.addCallEventsObserver(this)
        }
        /**
         * No current call is set here; only the audio session is started.
         */
        override fun onCallRequestFailed(callId: String, exception: CallRequestException) {
            startSession()
        }

        override fun onCallConnected() = Unit
        override fun onCallError(call: Call2, reason: CallBaseException) = Unit
        override fun onCallEnded(call: Call2, callEndReason: Call2.CallEndReason) = Unit
        override fun onCallStatusChanged(call: Call2, status: Call2.CallState) {
            if(status != Call2.CallState.RINGING){
                startSession()
            }
            updateForCall(call)
            // Only ENDED and FAILED detach the call; ENDING keeps it current. The currentCall
            // check keeps an older call's end from detaching a newer call.
            if (status == Call2.CallState.ENDED || status == Call2.CallState.FAILED) {
                if (currentCall != call) return
                call.removeCallEventsObserver(this)
                setCurrentCall(null)
            }
        }
        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit
    }

    /**
     * Enables every output kind and starts routing from the device that startSession chose.
     */
    private class AudioSessionInit(private val device: AudioDevice) :
        Function1<AudioSessionOptions.Builder, Unit> {
        private object SessionOptionsConfig : Function1<AudioOutputOptions.AudioOutputOptionsBuilder, Unit> {
            private object SdkVersionOptions : Function1<BluetoothDiscoveryOptions.BluetoothDiscoveryOptionsBuilder, Unit> {
                override fun invoke(builder: BluetoothDiscoveryOptions.BluetoothDiscoveryOptionsBuilder) {
                    // Nearby headset discovery is requested only on API 28 and newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        builder.setDiscoverNearbyHeadsets(true)
                    }
                }
            }

            override fun invoke(options: AudioOutputOptions.AudioOutputOptionsBuilder) {
                options.setEarpiece(true)
                options.setLoudspeaker(true)
                options.setWiredHeadset(true)
                options.setBluetoothHeadsetDiscoveryOptions(SdkVersionOptions)
            }
        }

        override fun invoke(options: AudioSessionOptions.Builder) {
            options.setOptions(SessionOptionsConfig)
            options.setRoutingStrategy(LastConnectedDeviceRoutingStrategy(device))
        }
    }


    /**
     * Forwards log messages from the audio library to the logger in the SDK's configuration.
     */
    private class LogDelegate : AudioPriorityLogger() {

        /**
         * The SDK instance is looked up on the first log call, not when the delegate is created. A
         * missing configuration or logger drops the message.
         */
        private val loggerProvider = lazy { SdkClient.peekInstance() }
        private val logger by loggerProvider

        override fun logVerbose(tag: String, message: String) {
            logger.configuration?.logger?.verbose(sourceLevel = 2, tag = tag, message = message)
        }

        override fun logDebug(tag: String, message: String) {
            logger.configuration?.logger?.debug(sourceLevel = 2, tag = tag, message = message)
        }

        override fun logInfo(tag: String, message: String) {
            logger.configuration?.logger?.info(sourceLevel = 2, tag = tag, message = message)
        }

        override fun logWarning(tag: String, message: String) {
            logger.configuration?.logger?.warn(sourceLevel = 2, tag = tag, message = message)
        }

        override fun logError(tag: String, message: String) {
            logger.configuration?.logger?.error(sourceLevel = 2, tag = tag, message = message)
        }
    }
}
