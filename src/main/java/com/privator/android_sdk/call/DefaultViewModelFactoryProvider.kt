/*
 * Hands out the held activity's default ViewModel factory, reading the activity property at each
 * call rather than at construction.
 */
package com.privator.android_sdk.call

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**@suppress*/
class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
        }
