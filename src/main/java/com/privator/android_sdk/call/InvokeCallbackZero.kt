/*
 * Adapter whose invocation runs the wrapped callback once per call.
 */
package com.privator.android_sdk.call

internal class InvokeCallbackZero(private val callback: () -> Unit) : () -> Unit {
                    override fun invoke() = callback()
                }
