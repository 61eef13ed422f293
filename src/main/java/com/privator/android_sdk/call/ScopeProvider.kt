/*
 * Creates a new coroutine scope bound to the main dispatcher on every invocation.
 */
package com.privator.android_sdk.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object ScopeProvider : () -> CoroutineScope {
        override fun invoke() = CoroutineScope(Dispatchers.Main)
    }
