package app.headset

/**
 * Told by [WiredHeadsetReceiver] when a wired headset is plugged in or pulled out.
 */
internal interface WiredHeadsetReceiverListener {
    fun onPlugged()

    fun onUnplugged()
}
