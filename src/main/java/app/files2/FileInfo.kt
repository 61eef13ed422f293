/*
 * Carries one file's id, name, type, size, URL and sender, and lets Android pass it between
 * components inside a Parcel. writeToParcel and the CREATOR handle the same six fields in the same
 * order.
 */
package app.files2

import android.os.Parcel
import android.os.Parcelable

data class FileInfo(
        val id: String,
        private val fileName: String,
        private val fileType: String,
        private val fileSize: Long,
        val fileUrl: String,
        val sender:String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id);
        out.writeString(fileName);
        out.writeString(fileType);
        out.writeLong(fileSize);
        out.writeString(fileUrl);
        out.writeString(sender)
    }

    companion object CREATOR: Parcelable.Creator<FileInfo> {
        /**
         * Reads the fields back in the order writeToParcel wrote them, so changing the order on
         * one side moves values into the wrong fields. Each !! throws if a string slot reads as
         * null.
         */
        override fun createFromParcel(parcel: Parcel): FileInfo {
            return FileInfo(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FileInfo?> {
            return arrayOfNulls(size)
        }
    }
}
