/*
 * Returns the held activity's ViewModel store, read again each time it is invoked.
 */
package com.privator.android_sdk.call

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**@suppress*/
class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
            override fun invoke(): ViewModelStore = activity.viewModelStore
        }
