package app.callback

/**
 * Single-method callback told that the chat token has expired; the event carries nothing else.
 */
internal interface OnTokenExpiredObserver {
    fun onTokenExpired()
}
