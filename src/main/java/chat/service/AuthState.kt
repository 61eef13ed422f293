/*
 * Declares four authorization states; their ordinals follow declaration order, zero to three.
 */
package chat.service

enum class AuthState {
    UNAUTHORIZED,
    AUTHORIZING,
    AUTHORIZED,
    REAUTHORIZING
}
