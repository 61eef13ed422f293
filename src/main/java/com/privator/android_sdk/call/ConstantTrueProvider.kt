/*
 * A condition provider that returns true every time it is invoked.
 */
package com.privator.android_sdk.call

internal object ConstantTrueProvider : () -> Boolean {
                            override fun invoke() = true
                        }
