/*
 * Holds one call's info and configuration, together with the live Call2, a status derived from
 * that call, and a recording state. Assigning ongoingCall recomputes status, and changing
 * recordingState notifies every observer through the recordingObservers proxy. Only callInfo and
 * callConfiguration go into a Parcel. A model read back from a Parcel therefore starts with a null
 * call, ONGOING status, STOPPED recording and no observers.
 */
package call

import android.os.Parcel
import android.os.Parcelable
import app.call2.CallInfo
import app.call2.CallRecordingObservers
import app.support.ExecutorProvider
import app.whiteboard.callConfiguration
import app.webrtc.session.RoomSession
import call2.Call2
import kotlinx.coroutines.flow.MutableStateFlow
import app.call.CallInfoListener
import observer.ObserverCollection as ObserverInvocationHandler
import sdk.client.PrivatorSDK
import tool_configuration.call.CallConfiguration
import tool_configuration.call.CustomCallConfiguration
import java.lang.reflect.Proxy

/**
 * Model of a call: its info, configuration, ongoing call, status and recording state.
 *
 * @constructor Create call model.
 */
internal open class CallModel(
    override var callInfo: CallInfo,
    override var callConfiguration: CallConfiguration = CustomCallConfiguration(),
) : CallInfoHolder, CallConfigurationHolder, Parcelable {

    /**
     * Assigning after primary construction runs the setter, so status reflects the call's state.
     * The configuration is the one the SDK's tools choose.
     */
    constructor(ongoingCall: Call2?, callInfo: CallInfo) :
        this(callInfo, PrivatorSDK.getInstance().configuration?.callConfiguration() ?: CustomCallConfiguration()) {
        this.ongoingCall = ongoingCall
    }

    val callState: MutableStateFlow<RoomSession?> = MutableStateFlow(null)

    /**
     * Stays ONGOING until ongoingCall is assigned. The primary constructor never assigns it.
     */
    var status = CallStatus.ONGOING

    // Proxy that forwards each call to all registered recording observers
    val recordingObservers = Proxy.newProxyInstance(
        CallRecordingObservers::class.java.classLoader,
        arrayOf(CallRecordingObservers::class.java),
        ObserverInvocationHandler<CallRecordingObservers>(ExecutorProvider.defaultDispatcher),
    ) as CallRecordingObservers

    override var recordingState: CallRecordingState = CallRecordingState.STOPPED
        set(value) {
            // Assigning the current value again returns here, so observers hear only real changes
            // such as STOPPED to STARTED.
            if (field == value) return
            field = value
            recordingObservers.onCallEvent(this, value)
        }

    var ongoingCall: Call2? = null
        set(value) {
            field = value
            // IDLE, ENDED and FAILED map to ENDED. A null call also maps to ONGOING, because
            // value?.state is then null and matches none of the three.
            status = if (
                value?.state == Call2.CallState.IDLE ||
                value?.state == Call2.CallState.ENDED ||
                value?.state == Call2.CallState.FAILED
            ) {
                CallStatus.ENDED
            } else {
                CallStatus.ONGOING
            }
        }

    open fun addRecordingObserver(callRecordingObserver: CallInfoListener) {
        // The membership check reports through a callback, and the listener is added only when
        // that callback reports false, which keeps a listener from being registered twice.
        recordingObservers.contains(callRecordingObserver) { contains ->
            if (!contains) {
                recordingObservers.add(callRecordingObserver)
            }
        }
    }

    fun clearRecordingObservers() = recordingObservers.clear()

    open fun removeRecordingObserver(callRecordingObserver: CallInfoListener) {
        recordingObservers.remove(callRecordingObserver)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel: callInfo first, then
        // callConfiguration.
        out.writeSerializable(callInfo)
        out.writeParcelable(callConfiguration, flags)
    }

    enum class CallStatus {
        ONGOING,
        ENDED
    }

    companion object CREATOR : Parcelable.Creator<CallModel> {

        override fun createFromParcel(parcel: Parcel): CallModel {
            return CallModel(
                parcel.readSerializable() as CallInfo,
                parcel.readParcelable(CallModel::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<CallModel>(size)
    }
}
