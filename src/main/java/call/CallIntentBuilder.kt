package call

import app.launcher.PrivatorLauncherIntent
import logging.log
import sdk.client.PrivatorSDK

open class CallIntentBuilder private constructor() {

    private lateinit var intent: PrivatorLauncherIntent

    /**
     * Sets the [PrivatorLauncherIntent] configured by this [CallIntentBuilder].
     *
     * @param intent the intent to configure
     * @return this builder
     */
    fun withIntent(intent: PrivatorLauncherIntent) = apply {
        this.intent = intent
    }

    /**
     * Build [Builder] with [CallIntentBuilder]
     *
     * @return [Builder] of CallIntentBuilder
     */
    fun build(userAliases: ArrayList<String>): Builder {
        // An empty alias list is only logged; the extras are still written and building continues.
        if (userAliases.isEmpty()) PrivatorSDK.getInstance().configuration?.logger?.log(8192, "Acme CallIntentBuilder", "Acme Intent must be initialized with a not empty array of user aliases!")
        // Fails with UninitializedPropertyAccessException if withIntent was not called first.
        intent.putExtra("TARGET_USER_ALIASES_KEY", userAliases)
        // The initiator extra is null when there is no current session.
        intent.putExtra("INITIATOR_USER_ALIAS_KEY", PrivatorSDK.getInstance().session?.userId)
        return Builder.create().withIntent(intent)
    }

    internal companion object {

        fun create() = CallIntentBuilder()
    }

    class Builder private constructor() {

        /**
         * Reading this before withIntent throws; build always sets it.
         */
        lateinit var intent: PrivatorLauncherIntent
            private set

        /**
         * Sets the [PrivatorLauncherIntent] held by this [Builder].
         *
         * @param intent the intent to hold
         * @return this builder
         */
        fun withIntent(intent: PrivatorLauncherIntent) = apply {
            this.intent = intent
        }

        companion object {

            /**
             * Create
             *
             * @return a new [Builder]
             */
            fun create() = Builder()
        }
    }
}
