package call

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import tool_configuration.call.OptionSet

@Serializable
internal class CallOptions(
    private val callRecordingType: RecordingType = RecordingType.NONE,
    private val backCameraAsDefault: Boolean = false,
    private val disableProximitySensor: Boolean = false,
    private val autoAnswer: Boolean = false,
    private val feedbackEnabled: Boolean = false,
) : OptionSet, Parcelable {

    override fun getRecordingOptions() = callRecordingType

    override fun isFileShareEnabled() = autoAnswer

    override fun isScreenShareEnabled() = backCameraAsDefault

    override fun isWhiteboardEnabled() = disableProximitySensor

    override fun isFeedbackEnabled() = feedbackEnabled

    override fun describeContents(): Int = 0

    /**
     * Compares through the getters, which covers the same five fields as the constructor.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallOptions) return false

        if (getRecordingOptions() != other.getRecordingOptions()) return false
        if (isScreenShareEnabled() != other.isScreenShareEnabled()) return false
        if (isWhiteboardEnabled() != other.isWhiteboardEnabled()) return false
        if (isFileShareEnabled() != other.isFileShareEnabled()) return false

        return isFeedbackEnabled() == other.isFeedbackEnabled()
    }

    /**
     * With all flags false the result is the recording type's hash times 31^4.
     */
    override fun hashCode(): Int {
        var result = getRecordingOptions().hashCode()
        result = 31 * result + (if (isScreenShareEnabled()) 1 else 0)
        result = 31 * result + (if (isWhiteboardEnabled()) 1 else 0)
        result = 31 * result + (if (isFileShareEnabled()) 1 else 0)
        result = 31 * result + (if (isFeedbackEnabled()) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CallOptions(callRecordingType=${getRecordingOptions()}," +
            " backCameraAsDefault=${isScreenShareEnabled()}," +
            " disableProximitySensor=${isWhiteboardEnabled()}," +
            " autoAnswer=${isFileShareEnabled()}," +
            " feedbackEnabled=${isFeedbackEnabled()})"
    }

    /**
     * Write order must match createFromParcel: recording type first, then the four flags in
     * constructor order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        callRecordingType.writeToParcel(out, flags)
        out.writeInt(if (backCameraAsDefault) 1 else 0)
        out.writeInt(if (disableProximitySensor) 1 else 0)
        out.writeInt(if (autoAnswer) 1 else 0)
        out.writeInt(if (feedbackEnabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CallOptions> {
        override fun createFromParcel(parcel: Parcel): CallOptions {
            // Each flag is read back as an int, where any non-zero value means true.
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
