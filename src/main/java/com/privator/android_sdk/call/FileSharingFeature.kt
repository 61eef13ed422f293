package com.privator.android_sdk.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.call.viewmodel.FileTransferViewModel
import app.filetransfer.TransferEngine
import call2.Call2
import com.privator.android_sdk.activities.FilePickActivity
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import sdk.client.PrivatorSDK
import java.util.UUID
import java.util.WeakHashMap

/**
 * File sharing of the call screen: while the screen lives it receives the file picked through
 * [FilePickActivity] (its `FILE_PICK_EVENT_ACTION` broadcast) and uploads it through the call's
 * [FileTransferViewModel], which announces finished uploads to the call (`upload:new`).
 */
internal class FileSharingFeature(private val activity: PrivatorCallActivity) : LifecycleEventObserver {

    val viewModel: FileTransferViewModel by lazy { ViewModelProvider(activity)[FileTransferViewModel::class.java] }

    private var attachedCall: Call2? = null

    private val pickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // No uri: the pick was cancelled.
            @Suppress("DEPRECATION") val uri = intent.getParcelableExtra<Uri>("uri") ?: return
            val sender = PrivatorSDK.getInstance().session?.userId ?: return
            if (attach()) viewModel.uploadFile(activity.applicationContext, UUID.randomUUID().toString(), uri, sender)
        }
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // Not exported from Android 13 on: only this app's picker reaches it.
            Lifecycle.Event.ON_CREATE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(pickReceiver, IntentFilter(FILE_PICK_EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED)
            // Before it, only senders holding the app's signature permission reach it.
            else activity.registerReceiver(pickReceiver, IntentFilter(FILE_PICK_EVENT_ACTION), "${activity.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
            Lifecycle.Event.ON_START -> attach()
            // As the chat screen does: a receiver that is no longer registered is not an error here.
            Lifecycle.Event.ON_DESTROY -> runCatching { activity.unregisterReceiver(pickReceiver) }
            else -> Unit
        }
    }

    fun open() {
        attach()
        FilePickActivity.start(activity)
    }

    /**
     * Joins the view model to the call shown, once, with a file upload engine for the SDK's host
     * and the call client's access token; false while there is no call or no token.
     */
    fun attach(): Boolean {
        if (attachedCall != null) return true
        val call = activity.callController?.ongoingCall ?: return false
        val sdk = PrivatorSDK.getInstance()
        val config = sdk.configuration ?: return false
        val token = sdk.callModule?.callClient?.settings?.accessToken?.value ?: return false
        val engine = TransferEngine.FileUploadEngine(
            TransferEngine.AuthToken(token),
            TransferEngine.TransferConfiguration(config.appId, config.deployment, config.region, config.tracker, config.logger)
        )
        // A view model kept over a recreate of the screen is already joined to the call.
        if (joined[viewModel] !== call) viewModel.init(activity.applicationContext, engine, call)
        joined[viewModel] = call
        attachedCall = call
        // The transfer list is followed while the screen lives: a finished upload is announced then,
        // other participants' uploads become download offers, and an open list dialog is redrawn.
        activity.lifecycleScope.launch {
            merge(viewModel.transferStates, viewModel.progressStates, viewModel.uploadStates).collect { list?.refresh() }
        }
        return true
    }

    /** The transfer list dialog, once shown. */
    var list: FileTransferListDialog? = null
        private set

    fun showList() {
        attach()
        (list ?: FileTransferListDialog(activity, viewModel).also { list = it }).show()
    }

    private companion object {
        const val FILE_PICK_EVENT_ACTION = "com.privator.android_sdk.FILE_PICK_EVENT_ACTION"

        /** The call each view model was joined to. */
        val joined = WeakHashMap<FileTransferViewModel, Call2>()
    }
}
