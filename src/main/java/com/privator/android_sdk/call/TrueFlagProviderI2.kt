/*
 * A no-state boolean supplier that always yields true.
 */
package com.privator.android_sdk.call

                            internal object TrueFlagProviderI2 : () -> Boolean {
                                override fun invoke() = true
                            }
