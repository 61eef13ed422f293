package call2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import call.participant.CallParticipants2

/**
 *
 * A [Call2] represents a single call connection. It is the main [Call2] entity
 */
interface Call2 {

    val id: String

    /**
     * Id of the [Call2]
     */
    val callId: String

    val participants: CallParticipants2

    /**
     * The direction of the call established
     */
    val direction: CallDirection


    /**
     * The [CallEndReason] of the [Call2]
     */
    val endReason: CallEndReason?

    /**
     * The state of a [Call2]
     */
    val state: CallState

    /**
     * The [CallOptions] for a [Call2]
     */
    val options: CallOptions?

    /**
     * methods to end a [Call2]
     */
    fun hangup()

    /**
     * With no arguments the call ends as HungUp("hangup"). The callback is optional and may be
     * null.
     */
    fun end(
        endReason: CallEndReason.HungUp = CallEndReason.HungUp(),
        callback: (() -> Unit)? = null
    )

    /**
     * methods to add or remove a [CallEventsObserver] from the [Call2]
     */
    fun addCallEventsObserver(observer: CallEventsObserver): Call2
    fun removeCallEventsObserver(observer: CallEventsObserver): Call2

    /**
     * method to rate a call
     * @param [rating] the possible [CallRating] for the call
     */
    fun submitRating(rating: CallRating)

    /**
     * methods to send or observe for [CustomEvent]s on a call
     * @param [onError] invoked with two strings on failure
     * @param [onSuccess] invoked on success
     */
    fun sendCustomEvent(
        event: CustomEvent,
        onSuccess: ((Any?) -> Unit)? = null,
        onError: ((String, String) -> Unit)? = null
    ): Call2

    fun addCustomEventObserver(observer: CustomEventObserver): Call2

    fun removeCustomEventObserver(observer: CustomEventObserver): Call2

    /**
     * Whether video has been enabled on this call, by an upgrade from audio.
     */
    val isVideoEnabled: Boolean

    /**
     * The room token (JWT) of the call once its room is known.
     */
    val roomId: String?

    /**
     * Upgrades an AUDIO_UPGRADABLE call to audio and video.
     */
    fun upgradeCall()

    /**
     * Enum which represent the [RecordingState] of a [Call2]
     */
    @Serializable
    @SerialName("com.privator.communication_center.call.Call.RecordingState")
    enum class RecordingState {

        /**
         * No per-entry SerialName here, so these constant names are themselves the serialized
         * values; renaming one changes the encoded form.
         */
        STARTED,
        STOPPED
    }

    /**
     * Enum which represent incoming/outgoing call
     */
    enum class CallDirection { INCOMING, OUTGOING }

    /**
     * Enum which represent the [CallState] of the [Call2]
     */
    enum class CallState {
        IDLE,
        DIALING,
        RINGING,
        ANSWERING,
        ANSWERED,
        ENDING,
        CONNECTING,
        CONNECTED,
        ENDED,
        FAILED
    }

    /**
     * Sealed class which represents the [CallEndReason]
     */
    sealed class CallEndReason {
        /**
         * This is a data class, so two HungUp values with the same description are equal.
         */
        data class HungUp(val description: String = "hangup") : CallEndReason()

        /**
         * These are the end reasons other than HungUp. Being sealed, a when over them can be
         * exhaustive.
         */
        sealed class CallEndReasonBase : CallEndReason() {
            data class Kicked(val userAlias: String) : CallEndReasonBase()
            data class Error(val description: String) : CallEndReasonBase()
            object AnsweredOnAnotherCall : CallEndReasonBase()
            object UserDisconnected : CallEndReasonBase()
            object AnsweredOnAnotherDevice : CallEndReasonBase()
            object Timeout : CallEndReasonBase()
            object DialTimeout : CallEndReasonBase()

            /**
             * The companion is itself a CallEndReasonBase instance, so the bare type name can be
             * used as a value.
             */
            companion object : CallEndReasonBase()
        }
    }

    /**
     * Defaults to 5 and empty feedback. No range is enforced on satisfactionLevel here.
     */
    data class CallRating(val satisfactionLevel: Int = 5, val feedback: String = "")
}
