package com.privator.android_sdk.call

import app.call.CallScreen
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import sdk.client.PrivatorSDK as CallSdk

/**
 * Restarts the call view once, on the first CallScreen module to report ready, and closes a screen
 * with no call when that module disconnects; all other modules and callbacks are ignored.
 */
internal class ModuleListener(private val activity: PrivatorCallActivity) : ModuleObserver {
    // The SDK was released before the call was shown (consent declined): the screen closes as for a refused dial.
    override fun onDisconnected(module: Module) {
        if (module is CallScreen) activity.runOnUiThread { if (activity.callController == null) activity.closeFailedDial() }
    }

    override fun onError(module: Module, throwable: Throwable) {}

    override fun onReady(module: Module) {
        // Ready events from modules other than CallScreen are ignored.
        if (module !is CallScreen) return
        // Unregistering before the restart stops a later CallScreen ready event from restarting
        // the view again.
        CallSdk.instance.unregisterListener(this)
        PrivatorCallActivity.restartCallView(activity)
    }

    override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {}
}
