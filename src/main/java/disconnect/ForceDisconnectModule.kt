/*
 * Listens for the force-disconnect custom event and hands every given module a timeout error
 * carrying a localized message. Events with other names are ignored, and the success and error
 * callbacks are never invoked. register and unregister attach or detach this observer as a config
 * listener on the call client. That client is reached only when the SDK's httpClient is a
 * CallModuleImpl; otherwise both calls return null and do nothing.
 */
package disconnect

import android.content.Context
import app.call.CallModuleImpl
import app.callclient.CallClient2
import app.modules.core.BaseModule
import app.modules.core.ModuleTimeoutException
import call2.CustomEvent
import call2.CustomEventObserver
import resources.ResourceStrings
import sdk.client.SdkCore

internal class ForceDisconnectModule(private val applicationContext: Context, private val modules: List<BaseModule>) : CustomEventObserver {

    companion object {
        private const val FORCE_DISCONNECT_EVENT = "user:force_disconnect"
    }

    override val eventNames: List<String> = listOf(FORCE_DISCONNECT_EVENT)

    override fun onCustomEvent(event: CustomEvent, success: (Any) -> Unit, error: (String, String) -> Unit) {
        if (event.eventName != FORCE_DISCONNECT_EVENT) {
            return
        }

        // Every module is notified with the same disconnection error
        applicationContext.resources.getString(ResourceStrings.force_disconnection_error).also { disconnectionMessage ->
            modules.forEach {
                it.handleError(ModuleTimeoutException(disconnectionMessage))
            }
        }

    }

    /**
     * The client is looked up afresh on each call, not cached.
     */
    private fun findCallClient(): CallClient2? = when (val client = SdkCore.getInstance().httpClient) {
        is CallModuleImpl -> {
            client.callClient
        }
        else -> null
    }

    fun register() = findCallClient()?.addConfigListener(this)

    fun unregister() = findCallClient()?.removeConfigListener(this)
}
