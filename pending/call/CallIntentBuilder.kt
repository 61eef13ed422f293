package call

import app.launcher.LauncherIntent
import logging.log
import sdk.Sdk

open class CallIntentBuilder private constructor() {

    private lateinit var intent: LauncherIntent

    /**
     * Sets the [LauncherIntent] configured by this [CallIntentBuilder].
     *
     * @param intent the intent to configure
     * @return this builder
     */
    fun withIntent(intent: LauncherIntent) = apply {
        this.intent = intent
    }

    /**
     * Build [Builder] with [CallIntentBuilder]
     *
     * @return [Builder] of CallIntentBuilder
     */
    fun build(userAliases: ArrayList<String>): Builder {
        // An empty alias list is only logged; the extras are still written and building continues.
        if (userAliases.isEmpty()) Sdk.peekInstance.configuration?.logger?.log(8192, "Acme CallIntentBuilder", "Acme Intent must be initialized with a not empty array of user aliases!")
        // Fails with UninitializedPropertyAccessException if withIntent was not called first.
        intent.putExtra("TARGET_USER_ALIASES_KEY", userAliases)
        // The initiator extra is null when there is no current session.
        intent.putExtra("INITIATOR_USER_ALIAS_KEY", Sdk.peekInstance.session?.userId)
        return Builder.create().withIntent(intent)
    }

    internal companion object {

        fun create() = CallIntentBuilder()
    }

    class Builder private constructor() {

        /**
         * Reading this before withIntent throws; build always sets it.
         */
        lateinit var intent: LauncherIntent
            private set

        /**
         * Sets the [LauncherIntent] held by this [Builder].
         *
         * @param intent the intent to hold
         * @return this builder
         */
        fun withIntent(intent: LauncherIntent) = apply {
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
