/*
 * Supplies true on every call and has no configuration.
 */
package com.privator.android_sdk.call

internal object TrueProvider : () -> Boolean {
            override fun invoke() = true
        }
