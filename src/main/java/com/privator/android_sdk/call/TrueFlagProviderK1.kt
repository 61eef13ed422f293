/*
 * Constant-true condition, usable wherever a boolean function is expected.
 */
package com.privator.android_sdk.call

internal object TrueFlagProviderK1 : () -> Boolean {
                                    override fun invoke() = true
                                }
