package com.privator.android_sdk.activities

/**
 * Base of the call screen: tracks whether a call screen is started (visible) at the moment.
 */
internal abstract class BaseCallActivity : PrivatorBaseActivity() {

    override fun onStart() {
        super.onStart()
        startedCount++
    }

    override fun onStop() {
        super.onStop()
        startedCount--
    }

    companion object {
        @Volatile
        private var startedCount = 0

        /**
         * True while a call screen is started.
         */
        @JvmStatic
        fun isInForeground() = startedCount > 0
    }
}
