/*
 * Holds the feature switches for a call: a recording type plus screen share, whiteboard, file
 * share and chat flags. It exposes them through OptionSet and compares them by value. It moves
 * through a Parcel by writing the recording type and then the four flags as ints, and
 * createFromParcel reads them back in the same order.
 */
package call

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import tool_configuration.call.OptionSet

@Serializable
class CallOptions(
    private val callRecordingType: RecordingType = RecordingType.NONE,
    private val screenShareEnabled: Boolean = false,
    private val whiteboardEnabled: Boolean = false,
    private val fileShareEnabled: Boolean = false,
    private val chatEnabled: Boolean = false,
) : OptionSet, Parcelable {

    override val recordingOptions get() = callRecordingType

    override val isFileShareEnabled get() = fileShareEnabled

    override val isScreenShareEnabled get() = screenShareEnabled

    override val isWhiteboardEnabled get() = whiteboardEnabled

    override val isChatEnabled get() = chatEnabled

    override fun describeContents(): Int = 0

    /**
     * Two options are equal only when the recording type and all four flags match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallOptions) return false

        if (recordingOptions != other.recordingOptions) return false
        if (isScreenShareEnabled != other.isScreenShareEnabled) return false
        if (isWhiteboardEnabled != other.isWhiteboardEnabled) return false
        if (isFileShareEnabled != other.isFileShareEnabled) return false

        return isChatEnabled == other.isChatEnabled
    }

    /**
     * With h as the recording type's hash and every flag false, the result is h·31⁴ = 923521h. If
     * only screen share is true, it is 923521h + 29791, because the 1 is multiplied by 31 three
     * more times.
     */
    override fun hashCode(): Int {
        var result = recordingOptions.hashCode()
        result = 31 * result + (if (isScreenShareEnabled) 1 else 0)
        result = 31 * result + (if (isWhiteboardEnabled) 1 else 0)
        result = 31 * result + (if (isFileShareEnabled) 1 else 0)
        result = 31 * result + (if (isChatEnabled) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CallOptions(callRecordingType=${recordingOptions}," +
            " screenShareEnabled=${isScreenShareEnabled}," +
            " whiteboardEnabled=${isWhiteboardEnabled}," +
            " fileShareEnabled=${isFileShareEnabled}," +
            " chatEnabled=${isChatEnabled})"
    }

    /**
     * Each flag is written as 1 or 0, and any nonzero int reads back as true. Changing this order
     * without changing createFromParcel would swap flags.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        callRecordingType.writeToParcel(out, flags)
        out.writeInt(if (screenShareEnabled) 1 else 0)
        out.writeInt(if (whiteboardEnabled) 1 else 0)
        out.writeInt(if (fileShareEnabled) 1 else 0)
        out.writeInt(if (chatEnabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CallOptions> {
        override fun createFromParcel(parcel: Parcel): CallOptions {
            return CallOptions(
                RecordingType.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<CallOptions?> {
            return arrayOfNulls(size)
        }
    }
}
