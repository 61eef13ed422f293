/*
 * A Boolean supplier that returns true on every invocation and holds no state.
 */
package com.privator.android_sdk.call

internal object TrueProvider3 : () -> Boolean {
    override fun invoke(): Boolean = true
}
