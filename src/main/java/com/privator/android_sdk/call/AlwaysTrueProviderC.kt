/*
 * A stateless condition function whose every invocation returns true.
 */
package com.privator.android_sdk.call

internal object AlwaysTrueProviderC : () -> Boolean {
                        override fun invoke() = true
                    }
