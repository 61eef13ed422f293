/*
 * Lists two storage actions: save every message, or delete all.
 */
package app.channel

internal enum class MessageStorageAction {
    SAVE_ALL_MESSAGES_TO_DB,
    DELETE_ALL_MESSAGES
}
