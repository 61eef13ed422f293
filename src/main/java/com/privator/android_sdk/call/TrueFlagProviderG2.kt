/*
 * Flag provider that is fixed at true.
 */
package com.privator.android_sdk.call

                    internal object TrueFlagProviderG2 : () -> Boolean {
                        override fun invoke() = true
                    }
