/*
 * Runs the Boolean supplier as a plain action and discards its result.
 */
package com.privator.android_sdk.call

internal class BooleanAction(private val value: () -> Boolean) : () -> Unit {
    override fun invoke() {
        value()
    }
}
