/*
 * Read-only triple of channel id, user alias and message sid.
 */
package app.chat.db

class MessageKey(val channelId: String, val userAlias: String, val messageSid: String)
