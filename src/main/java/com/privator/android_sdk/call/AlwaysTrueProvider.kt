/*
 * Supplies a boolean flag that is true on every call.
 */
package com.privator.android_sdk.call

internal object AlwaysTrueProvider : () -> Boolean {
                                override fun invoke() = true
                            }
