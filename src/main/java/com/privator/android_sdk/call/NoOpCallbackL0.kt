/*
 * An empty callback, for callers that need a function but no action.
 */
package com.privator.android_sdk.call

internal object NoOpCallbackL0 : () -> Unit {
                                    override fun invoke() {}
                                }
