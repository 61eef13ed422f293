/*
 * Builds a StreamsViewModel for a room from the SDK's current ongoing call and configured logger,
 * whatever class is requested.
 */
package app.call.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.call.CallModuleImpl
import app.webrtc.session.RoomSession
import sdk.client.PrivatorSDK as SdkClient

class CallViewModelFactory(private val application: Application, private val room: RoomSession) :
        ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
       // Throws if the module is not CallModuleImpl or there is no ongoing call, so create only
       // while a call is active.
       val requireCall =  (SdkClient.instance.callModule as CallModuleImpl).currentCall?.ongoingCall!!

        return StreamsViewModel(
                application,
                room,
            requireCall,
            SdkClient.instance.configuration!!.logger
        ) as T
    }
}
