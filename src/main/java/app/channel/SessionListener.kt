package app.channel

/**
 * Listener for session events.
 */
public interface SessionListener {
    /**
     * Called on connect
     */
    public fun onOpen()

    /**
     * Called on disconnect
     */
    public fun onClose()

    /**
     * Called when an error occurs
     *
     * @param reason the cause of the error
     */
    public fun onError(reason: String)
}
