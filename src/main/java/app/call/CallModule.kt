package app.call

import android.content.Context
import app.modules.core.ModuleObserver
import sdk.client.PrivatorSDK

/**
 * The call module as the SDK core creates it: its configuration and session are the SDK's.
 */
internal fun CallModuleImpl(context: Context, observer: ModuleObserver): CallModuleImpl =
    CallModuleImpl(context, observer, { PrivatorSDK.getInstance().configuration }, { PrivatorSDK.getInstance().session })
