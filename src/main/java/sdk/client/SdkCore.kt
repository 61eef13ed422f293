/*
 * Declares the SDK contract. It covers initializing with an SdkConfiguration, opening a Session
 * with an optional MessageListener, observing modules, releasing, resetting or cleaning up, and
 * foreground control.
 */
package sdk.client

import app.call.CallScreen
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetailsProvider
import chat.ChatReset

interface SdkCore {

    val chatClient: DisplayNameStrategy?
    val videoClient: UserDetailsProvider?
    val httpClient: CallScreen?
    val session: Session?

    fun initialize(configuration: SdkConfiguration)

    fun registerListener(listener: ModuleObserver)

    fun unregisterListener(listener: ModuleObserver)

    fun openSession(session: Session, listener: MessageListener?)

    fun release()

    fun reset()

    fun disconnectAndCleanUp()

    fun cleanUp(disconnect: Boolean)

    fun getModules(): List<Module>

    fun getChatModule(): ChatReset?

    fun startForeground()

    fun stopForeground()

    /** The SDK instance, [PrivatorSDK]. */
    companion object {
        // @JvmStatic lets Java call SdkCore.getInstance() directly; it just returns
        // PrivatorSDK.getInstance().
        @JvmStatic
        fun getInstance(): PrivatorSDK = PrivatorSDK.getInstance()
    }
}
