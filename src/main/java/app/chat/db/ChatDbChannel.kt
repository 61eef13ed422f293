/*
 * Serializable channel record: localId, group and name are fixed at construction, while id and
 * serverId stay writable.
 */
package app.chat.db

import java.io.Serializable

class ChatDbChannel(localId: String, group: Boolean, name: String) : Serializable {
    var id: Long? = null

    var serverId: String? = null

    var localId: String = localId
        private set

    var group: Boolean? = group
        private set

    var name: String = name
        private set

    /**
     * The database id is left out of the text.
     */
    override fun toString(): String {
        return ("ChatDbChannel(server_id='$serverId'" +
                ", local_id='$localId'" +
                ", group='$group'" +
                ", name='$name'")
    }
}
