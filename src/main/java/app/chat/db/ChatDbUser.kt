/*
 * Serializable user record whose alias is set once at construction.
 */
package app.chat.db

import java.io.Serializable

class ChatDbUser(userAlias: String) : Serializable {

    var userAlias: String = userAlias
        private set
}
