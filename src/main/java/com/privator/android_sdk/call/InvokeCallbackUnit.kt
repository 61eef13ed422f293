/*
 * Wraps a callback so that invoking this object simply runs it.
 */
package com.privator.android_sdk.call

internal class InvokeCallbackUnit(private val callback: () -> Unit) : () -> Unit {
                    override fun invoke() = callback()
                }
