/*
 * Read-only pair of a user alias and a numeric channel database id.
 */
package app.chat.db

class ChatChannelKey(val userAlias: String, val chatDbChannelId: Long)
