/*
 * Listens for the system connectivity broadcast, checks whether an active network is connected or
 * connecting, and passes on only real status changes. Constructing a receiver makes it the shared
 * companion instance. Register and unregister attach and detach that shared instance through the
 * retained context, and a flag makes repeated calls do nothing. Each forwarded change is
 * rebroadcast as an intent and reported to the chat client.
 */
package com.privator.android_chat_sdk.commons

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import chat.client.ChatClient
import com.calmevo.collaboration_suite_utils.ContextRetainer
import logging.PriorityLogger
import logging.log

class ConnectionStatusChangeReceiver : BroadcastReceiver() {


    /**
     * While this is null, onReceive ignores every broadcast, so it must be set through
     * setConnectionListener before any change can be forwarded.
     */
    private var connectionListener: ChatClient? = null
    private var logger: PriorityLogger? = null

    /**
     * Last internet connection status
     */
    private var lastConnected: Boolean? = null

    /**
     * Registration flag
     */
    private var registered = false

    companion object {

        /**
         * Tag to be used during logging
         */
        private const val logTag = "CHAT CLIENT Connection status changeg"

        /**
         * Constant representing the connectivity action name
         */
        private const val connectivityAction = ConnectivityManager.CONNECTIVITY_ACTION

        /**
         * Broadcast receiver
         */
        private var instance: ConnectionStatusChangeReceiver? = null

        /**
         * returns a reference to the connection status change broadcast receiver
         * returns null if no broadcast receiver has been created yet
         */
        internal fun getInstance() = instance

        internal fun setInstance(value: ConnectionStatusChangeReceiver?) {
            instance = value
        }

        internal fun ConnectionStatusChangeReceiver.setConnectionListener(value: ChatClient?) {
            connectionListener = value
        }

        internal fun ConnectionStatusChangeReceiver.setLogger(value: PriorityLogger?) {
            logger = value
        }
    }

    init {
        // Each new receiver replaces the shared instance, so register and unregister act on the
        // most recently constructed receiver.
        setInstance(this)
    }

    /**
     * Register the connection status change receiver
     */
    internal fun register() {
        if (registered) return
        ContextRetainer.context.registerReceiver(getInstance(), IntentFilter(connectivityAction))
        registered = true
    }

    /**
     * Unregister the connection status change receiver
     */
    internal fun unregister() {
        if (!registered) return
        // Any exception from unregisterReceiver is swallowed, and the flag is cleared either way.
        runCatching { ContextRetainer.context.unregisterReceiver(getInstance()) }
        registered = false
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onReceive(context: Context, intent: Intent) {
        if (connectionListener == null) return
        if (intent.action == connectivityAction) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo: NetworkInfo? = cm.activeNetworkInfo
            val connected = netInfo != null && netInfo.isConnectedOrConnecting
            // A repeated status returns early; for example, connected true followed by true again
            // sends nothing. The first broadcast passes because lastConnected starts as null.
            lastConnected?.also { if (it == connected) return } // avoid notifying the same status twice in row
            lastConnected = connected
            @Suppress("DEPRECATION")
            if (isInitialStickyBroadcast && connected) return
            Intent("internet_connection_change")
                .also { it.putExtra("has_internet_connection", connected) }
                .also { context.sendBroadcast(it) }
            // Failures in logging or in the listener are caught here and do not escape onReceive.
            kotlin.runCatching {
                logger?.log(4096, message = "$logTag | connected:  $connected")
                connectionListener?.onConnectivityChanged(connected)
            }
        }
    }
}
