package call

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a call is recorded, as the call options carry it.
 *
 * - **NONE**: the call is not recorded
 * - **AUTOMATIC**: recording starts when the call connects
 * - **MANUAL**: recording starts on demand
 */
@Serializable
enum class RecordingType : Parcelable {

    @SerialName("none")
    NONE,

    @SerialName("automatic")
    AUTOMATIC,

    @SerialName("manual")
    MANUAL;

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<RecordingType> {

        override fun createFromParcel(parcel: Parcel): RecordingType {
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RecordingType?> {
            return arrayOfNulls(size)
        }
    }
}
