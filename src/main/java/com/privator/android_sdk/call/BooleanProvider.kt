/*
 * Returns the Boolean fixed at construction on every call.
 */
package com.privator.android_sdk.call

internal class BooleanProvider(private val value: Boolean) : () -> Boolean {

    override fun invoke(): Boolean {
        return value
    }
}
