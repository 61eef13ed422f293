/*
 * Tells whether a call is being recorded. It serializes as "stopped" or "started" and goes into a
 * Parcel by constant name.
 */
package call

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The call recording state.
 *
 * */
@Serializable
enum class CallRecordingState : Parcelable {

    @SerialName("stopped")
    STOPPED,

    @SerialName("started")
    STARTED;

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<CallRecordingState> {

        override fun createFromParcel(parcel: Parcel): CallRecordingState {
            // A null string fails at !!, and a name that matches no constant makes valueOf throw.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CallRecordingState?> {
            return arrayOfNulls(size)
        }
    }
}
