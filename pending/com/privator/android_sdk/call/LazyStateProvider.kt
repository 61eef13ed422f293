/*
 * Returns the Codec.Default object, the same instance on every call.
 */
package com.privator.android_sdk.call

import codec.Codec

internal object LazyStateProvider : () -> Codec.Default {
    override fun invoke(): Codec.Default {
        return Codec.Default
    }
}
