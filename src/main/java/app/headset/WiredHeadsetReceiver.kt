/*
 * Turns headset-plug broadcasts into listener calls, with state 1 mapped to onPlugged and state 0
 * mapped to onUnplugged.
 */
package app.headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import audio.device.AppGraph
import logging.log

/**
 * A broadcast receiver for wired headset.
 *
 * @property listener
 */
internal class WiredHeadsetReceiver(private val listener: WiredHeadsetReceiverListener) :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0 and is treated as unplugged.
        val state = intent.getIntExtra("state", 0)
        // Skips the unplugged replay sent on registration, while a sticky plugged state still
        // reaches onPlugged.
        if (this.isInitialStickyBroadcast && state == 0) {
            return
        }
        AppGraph.instance.logger?.log(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast...")
        // Other state values match no branch and are ignored after the first log line.
        when (state) {
            0 -> {
                listener.onUnplugged()
                AppGraph.instance.logger?.log(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state unplugged...")
            }
            1 -> {
                listener.onPlugged()
                AppGraph.instance.logger?.log(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state plugged...")
            }
        }
    }

    companion object
}
