/*
 * Fills a launcher intent with chat extras in two steps. The builder stores the intent, and build
 * adds the target and initiator aliases, then hands that same intent to a dispatcher that only
 * holds it. setPrivatorIntent must be called before build, or the lateinit access throws.
 */
package app.chat2

import app.launcher.PrivatorLauncherIntent as LauncherIntent
import sdk.client.PrivatorSDK as SdkClient

class ChatIntentBuilder private constructor() {
    private lateinit var privatorIntent: LauncherIntent

    companion object ChatIntentBuilderFactory {
        fun create() = ChatIntentBuilder()
    }

    fun setPrivatorIntent(privatorIntent: LauncherIntent): ChatIntentBuilder {
        this.privatorIntent = privatorIntent
        return this
    }

    fun build(userAlias: String?): ChatIntentDispatcher {
        // A null alias puts a null extra rather than an empty list. Otherwise the list holds
        // exactly one alias.
        val userAliases: ArrayList<String?>? = if (userAlias == null) null else ArrayList(listOf(userAlias))
        privatorIntent.putExtra("TARGET_USER_ALIASES_KEY", userAliases)
        // The initiator is the current session's userId, or null when the SDK has no session.
        privatorIntent.putExtra("INITIATOR_USER_ALIAS_KEY", SdkClient.getInstance().session?.userId)
        return ChatIntentDispatcher.create()
            .setPrivatorIntent(privatorIntent)
    }

    class ChatIntentDispatcher private constructor() {
        companion object ChatIntentDispatcherFactory {
            fun create() = ChatIntentDispatcher()
        }

        lateinit var privatorIntent: LauncherIntent
            private set

        fun setPrivatorIntent(privatorIntent: LauncherIntent): ChatIntentDispatcher {
            this.privatorIntent = privatorIntent
            return this
        }
    }
}
