/*
 * The phases a network request can be in, as held by NetworkState.
 */
package chat.messages

enum class Status {
    RUNNING_LOAD_BEFORE,
    RUNNING_LOAD_AFTER,
    SUCCESS,
    FAILED
}
