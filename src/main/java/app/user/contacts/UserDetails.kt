/*
 * Parcelable record of a user's alias, names, email, image sources and custom attribute, with a
 * required alias. A Builder sets only the display name and image uri. Value equality and hashing
 * cover all ten constructor fields. writeToParcel and ParcelCreator must keep the same field
 * order, so adding a field means changing the constructor, equals, hashCode, toString and both
 * parcel methods together.
 */
package app.user.contacts

import android.net.Uri
import java.io.Serializable

class UserDetails(
        val userAlias: String,             // must not be nullable
        val displayName: String? = null,
        val nickName: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val email: String? = null,
        val imageUri: Uri? = null,
        val imageUrl: String? = null,
        val imageResId: Int? = null,
        val customAttribute: Serializable? = null,
) : android.os.Parcelable {
    /**
     * Only display name and image uri can be set here; every other field builds as null.
     */
    class Builder constructor(private val userAlias: String) {
        private var displayName: String? = null
        private var nickName: String? = null
        private var firstName: String? = null
        private var lastName: String? = null
        private var email: String? = null
        private var imageResId: Int? = null
        private var imageUrl: String? = null
        private var imageUri: Uri? = null
        private var customAttribute: Serializable? = null
        fun setDisplayName(displayName: String) = apply { this.displayName = displayName }
        /**
         * Clears the URL and resource id so the built details carry the uri as their only image
         * source.
         */
        fun setImageUri(imageUri: Uri) = apply {
            this.imageUrl = null
            this.imageResId = null
            this.imageUri = imageUri
        }
        fun build(): UserDetails {
            return UserDetails(
                userAlias, displayName, nickName, firstName, lastName, email, imageUri, imageUrl, imageResId, customAttribute
            )
        }
    }
    override fun describeContents(): Int = 0
    /**
     * Field-by-field value equality; the isRemote extension flag is not compared, so remote and
     * local details with equal fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDetails) return false
        if (userAlias != other.userAlias) return false
        if (displayName != other.displayName) return false
        if (nickName != other.nickName) return false
        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (email != other.email) return false
        if (imageUri != other.imageUri) return false
        if (imageUrl != other.imageUrl) return false
        if (imageResId != other.imageResId) return false
        if (customAttribute != other.customAttribute) return false
        return true
    }

    override fun hashCode(): Int {
        // 31-multiplier fold over the same fields that equals compares, with null adding 0, so
        // equal details hash equally.
        var result = userAlias.hashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (nickName?.hashCode() ?: 0)
        result = 31 * result + (firstName?.hashCode() ?: 0)
        result = 31 * result + (lastName?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (imageUri?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (imageResId?.hashCode() ?: 0)
        result = 31 * result + (customAttribute?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        return "UserDetails(userAlias=$userAlias, displayName=$displayName, nickName=$nickName, firstName=$firstName, lastName=$lastName, email=$email, imageUri=$imageUri, imageUrl=$imageUrl, imageResId=$imageResId, customAttribute=$customAttribute)"
    }

    private class ParcelCreator : android.os.Parcelable.Creator<UserDetails> {
        override fun createFromParcel(parcel: android.os.Parcel): UserDetails {
            // Reads in exactly the order writeToParcel writes; the alias uses !! because it is
            // always written non-null.
            return UserDetails(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(UserDetails::class.java.classLoader),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readSerializable(),
            )
        }
        /**
         * Backs typed array creation when a parcel holds UserDetails arrays.
         */
        override fun newArray(size: Int): Array<UserDetails?> {
            return arrayOfNulls(size)
        }
    }
    override fun writeToParcel(out: android.os.Parcel, flags: Int) {
        with(out) {
            writeString(userAlias)
            writeString(displayName)
            writeString(nickName)
            writeString(firstName)
            writeString(lastName)
            writeString(email)
            writeParcelable(imageUri, flags)
            writeString(imageUrl)
            // The local copy lets the compiler smart-cast the nullable property to Int below.
            val imageResId = imageResId
            // presence flag, followed by the value when present
            writeInt(if (imageResId != null) 1 else 0)
            if (imageResId != null)  writeInt(imageResId)
            writeSerializable(customAttribute)
        }
    }
    companion object {
        /**
         * Exposes CREATOR as a static field, which is where Android looks up a Parcelable's
         * creator.
         */
        @JvmField
        val CREATOR: android.os.Parcelable.Creator<UserDetails> = ParcelCreator()
    }
}
