package com.privator.android_sdk.chat

import android.content.Context
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.CallModuleImpl
import app.call.recording.CallRecordingSnackbar
import app.chat.db.ChatDbMessage
import app.launcher.PrivatorLauncherIntent
import app.snackbar.AppSnackbar
import app.modules.core.ModuleObserver
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserDetails
import app.util.DateFormatter
import app.bridge.NotificationComponent
import call.CallIntentBuilder
import call.CallModel
import call.VisibilityState
import chat.ChatModule
import chat.client.ChatController
import chat.client.SyncClient
import chat.response.UserPresenceEvent
import chat3.ChatCallback
import chat.ModuleException
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.privator.android_sdk.activities.PrivatorBaseActivity
import configuration.CapabilitySet
import configuration.ConfigurationTransformer
import configuration.CustomChatConfiguration
import logging.PriorityLogger
import request.CallRequest
import sdk.client.PrivatorSDK
import java.util.Date

// The chat screen's names for members of the AndroidX widgets it drives.
internal fun LinearLayoutManager.k2() = findFirstVisibleItemPosition()
internal fun LinearLayoutManager.R(position: Int) = findViewByPosition(position)
internal fun LinearLayoutManager.L2(orientation: Int) = setOrientation(orientation)
internal fun LinearLayoutManager.M2(reverseLayout: Boolean) = setReverseLayout(reverseLayout)
internal fun LinearLayoutManager.J1(position: Int) = scrollToPosition(position)
internal fun RecyclerView.i(decoration: RecyclerView.ItemDecoration) = addItemDecoration(decoration)
internal fun RecyclerView.o(listener: RecyclerView.OnScrollListener) = addOnScrollListener(listener)
internal fun RecyclerView.A1() = stopScroll()
internal fun RecyclerView.n1(position: Int) = smoothScrollToPosition(position)
internal fun ActionBar.z(title: CharSequence) = setTitle(title)
internal fun ActionBar.x(enabled: Boolean) = setDisplayShowHomeEnabled(enabled)
internal fun ActionBar.u(enabled: Boolean) = setDisplayHomeAsUpEnabled(enabled)
internal fun ActionBar.v(enabled: Boolean) = setHomeButtonEnabled(enabled)
internal fun Snackbar.M() = isShownOrQueued
internal fun Snackbar.s(callback: BaseTransientBottomBar.BaseCallback<Snackbar>) = addCallback(callback)
internal fun Snackbar.I() = view
internal fun Snackbar.a0() = show()

// The chat screen's names for the chat's own members.
internal val ChatDbMessage.userId get() = sid
internal val ChatDbMessage.content get() = author
internal val UserPresenceEvent.status get() = presence
internal val UserPresenceEvent.lastSeen get() = lastAccess
internal val SyncClient.channelRegistry get() = storage
/** Names the controller's room once it is ready. */
internal fun ChatController.setChatRoomKey(roomKey: String) = onChannelReady(roomKey)
/** The user typing: the controller sends the typing signal. */
internal fun ChatController.pause() = stopTypingIndicator()
internal fun DateFormatter.parse(iso: String?): Date? = parseIso(iso)
internal fun DateFormatter.format(context: Context, date: Date?) = formatChatDate(context, date)
internal fun DisplayNameStrategy.format(user: UserDetails, options: NotificationComponent) = resolveDisplayName(user, options)

/** Shared by the screens: whether keys drive the focus. */
internal var PrivatorBaseActivity.Companion.keyNavigationActive: Boolean
    get() = isEnabled()
    set(value) = setEnabled(value)

// The chat screen's names for the SDK's and the call module's members.
internal val CallModuleImpl.currentCall get() = getCurrentCall()
internal val CallModuleImpl.isRunning get() = isRunning()
internal fun CallModuleImpl.showCall(call: CallModel, visibility: VisibilityState) = moveToForeground(call, visibility)
internal fun PrivatorSDK.openOngoingCall() = foregroundCall()
internal val CallModel.room get() = ongoingCall
internal fun CallRecordingSnackbar.setRecording(recording: Boolean) { this.recording = recording }
internal fun AppSnackbar.y() = dismiss()

/**
 * Connects the session as [PrivatorSDK.openSession] does, which leaves a running session to the
 * connect under way (a second chat connect would wipe the storage it is loading); [observer] is
 * told when the chat module is ready.
 */
internal fun PrivatorSDK.connect(observer: ModuleObserver) {
    registerListener(observer)
    session?.let { openSession(it, null) }
}

/** Releases the SDK's modules without unbinding the device (as [PrivatorSDK.release]). */
internal fun PrivatorSDK.cleanUp() = cleanUp(false)

/** The chat settings the SDK was configured with, null before it is. */
internal val PrivatorSDK.chatSettings get() = configuration?.let { ChatScreenSettings(it.toolsConfiguration.chatConfigurationProvider, it.logger) }

/** The chat module is told when a chat screen opens and closes (with the cause when it failed). */
internal fun ChatModule.onChatOpened(request: CallRequest, activity: PrivatorChatActivity) = showChat(request.chat, activity)
internal fun ChatModule.onChatClosed(request: CallRequest, activity: PrivatorChatActivity, cause: ModuleException?) =
    showChatWithError(request.chat, activity, cause)

/**
 * The SDK's chat settings: the chat configuration its chat provider gives ([configurationTransformer]
 * applies it to a chat request), and the logger of the chat screen's controller.
 */
internal class ChatScreenSettings(provider: (ChatCallback) -> Unit, val activeCallHelper: PriorityLogger?) {
    private var configuration: ConfigurationTransformer? = null

    init {
        provider(object : ChatCallback {
            override fun onChatInfo(configuration: ConfigurationTransformer) {
                this@ChatScreenSettings.configuration = configuration
            }
        })
    }

    val configurationTransformer = this

    fun transform(request: CallRequest) {
        configuration?.let { request.configuration = CustomChatConfiguration(it.capabilitySet, it.optionSet) }
    }
}

// The calls a chat offers: audio, audio-video, and the upgradable audio call.
internal val CustomChatConfiguration.options get() = capabilitySet
internal val CapabilitySet.audioCall get() = audioCallConfiguration
internal val CapabilitySet.videoCall get() = audioVideoCallConfiguration
internal val CapabilitySet.conferenceCall get() = audioUpgradableCallConfiguration
internal operator fun PrivatorLauncherIntent.Launcher.invoke() = this
internal fun PrivatorLauncherIntent.Launcher.videoCall(context: Context) = audioVideoCall(context)
internal fun PrivatorLauncherIntent.Launcher.conferenceCall(context: Context) = audioUpgradableCall(context)
internal fun CallIntentBuilder.withParticipants(userAliases: ArrayList<String>) = build(userAliases)
internal fun CallIntentBuilder.Builder.build() = this
