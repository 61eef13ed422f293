/*
 * Returns true unconditionally whenever it is invoked.
 */
package com.privator.android_sdk.call

                    internal object TrueFlagProviderH1 : () -> Boolean {
                        override fun invoke() = true
                    }
