/*
 * Supplies the ViewModelStore owned by the wrapped ComponentActivity, looking up the property on
 * every call instead of caching it.
 */
package com.privator.android_sdk.call

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
                 * @suppress
                 */
                class ViewModelStoreProviderK(private val activity: ComponentActivity) : () -> ViewModelStore {
                    override fun invoke(): ViewModelStore = activity.viewModelStore
                }
