/*
 * A no-argument callback that does nothing when invoked.
 */
package com.privator.android_sdk.call

internal object NoOpCallback : () -> Unit {
                        override fun invoke() {}
                    }
