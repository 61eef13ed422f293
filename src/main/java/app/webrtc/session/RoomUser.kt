/*
 * A serializable user identified only by userAlias: label shows the alias or an empty string, and
 * equals and hashCode compare the alias alone.
 */
package app.webrtc.session

import app.config.Labeled
import kotlinx.serialization.Serializable

@Serializable
class RoomUser(
    var userAlias:  String? = null
):
    Labeled
{
    override val label: String
        get() = userAlias ?: ""

    override fun equals(other: Any?): Boolean
    {
        if( this === other ) return true
        if( other !is RoomUser ) return false

        if( userAlias != other.userAlias ) return false

        return true
    }

    // A null alias hashes to 0.
    override fun hashCode() = userAlias.hashCode()

    override fun toString() = "RoomUser(userAlias=$userAlias)"
}
