/*
 * A Boolean supplier that returns true on every call.
 */
package com.privator.android_sdk.call

internal object TrueProvider2 : () -> Boolean {

    override fun invoke(): Boolean {
        return true
    }
}
