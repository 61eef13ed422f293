package call2

/**
 * Only incoming calls can be answered. The callback is optional.
 */
interface IncomingCall : Call2 {
    /**
     * method to answer a call
     */
    fun answer(callback: (() -> Unit)? = null)
}
