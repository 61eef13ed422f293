/*
 * Holds a serializable user profile where only the alias is required and every other field
 * defaults to an empty string.
 */
package app.chat.request

import java.io.Serializable

data class UserProfile constructor(
    val mAlias: String,
    val mFirstName: String = "",
    val mLastName: String = "",
    val mEmail: String = "",
    val mImage: String = ""
) : Serializable {

    /**
     * Prints one labelled field per line, each line ending in a newline.
     */
    override fun toString(): String {
        return "Alias: $mAlias\n" +
                "First Name: $mFirstName\n" +
                "Last Name: $mLastName\n" +
                "Email: $mEmail\n" +
                "Image: $mImage\n"
    }
}
