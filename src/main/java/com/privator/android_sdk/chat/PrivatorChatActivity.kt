/*
 * Shows a one-to-one chat room with the participant alias taken from the launch intent, keeping at
 * most one tracked activity in the companion instance. onCreate checks the SDK state and either
 * starts the room session at once or connects the chat module and waits for moduleListener;
 * startChatRoomSession builds the CallRequest, reads the intent users and subscribes to the room,
 * whose callback opens the room and creates the ChatPresenter that fills the message list and
 * calls back through the ChatScreenListener overrides. Alongside the chat it follows the current
 * call through callEventListener to drive an ongoing-call button, call menu items and recording
 * and admin snackbars, and it applies lock-screen window flags. Key navigation moves focus between
 * toolbar, message list and input, while on smart glasses touches go to a TouchHandler.
 * callRequest is the shared gate: onResume starts a session only while it is null, and
 * notifyChatOpened and dismissWithCause do nothing until it is set.
 */
package com.privator.android_sdk.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.call.CallEventListener
import app.call.CallException

import callbacks.ChatInputCallback
import logging.UnreadMessagesCallback

import configuration.CustomChatConfiguration
import callconfig.DefaultChatConfiguration

import callmodel.Call
import call.CallModel
import call.CallRecordingState
import call.VisibilityState

import app.channel.MessageStorageAction

import chat.CallNotInitializedException
import chat.ChatFailedException
import chat.ChatInvalidParametersException
import chat.ChatItemDecoration
import chat.ChatModule
import chat.ChatModuleImpl
import chat.ChatNotInitializedException
import chat.ChatNotReadyException
import chat.ChatParticipantsInvalidException
import chat.ModuleException

import chatclient.ChatClient
import chat.client.ConnectionState as ChatClientState
import chatclient.ChatPresenter
import chat.client.EventListener
import chatclient.ChatScreenListener

import app.chat.notification.ChatNotificationManager

import com.privator.android_sdk.activities.PrivatorBaseActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.utils.LifecycleStateObserver
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.calmevo.collaboration_suite_phone_ui.chat.widgets.CalmevoChatInfoWidget
import com.calmevo.collaboration_suite_phone_ui.chat.widgets.CalmevoChatInputLayoutWidget
import com.calmevo.collaboration_suite_phone_ui.chat.widgets.CalmevoChatUnreadMessagesWidget

import app.chat.request.UserProfile

import app.util.DateFormatter

import chat.response.UserPresenceEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.launcher.PrivatorLauncherIntent
import launcher.createCallIntent

import app.chat.db.ChatDbMessage

import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import modules.ModuleType

import app.call.notifier.BaseCallParticipantMutedSnackbarNotifier

import app.call2.ChatMode

import chat2.IncomingChatMessage

import app.bridge.CallNotifier
import notifier.DisplayNameOptions

import app.chat2.ChatParameters

import app.chat.request2.UserPresence

import app.user.contacts.UserContactManager
import provider.UserDetails

import app.call.recording.CallRecordingSnackbar

import app.exceptions.ExceptionComponent
import app.exceptions.RecoverStrategy

import request.CallRequest

import resources.R

import sdk.client.PrivatorSDK

import app.call.controls.SnackbarManager as CallSnackbar

import touch.TouchHandler

import ui.findFocusedPosition
import ui.findNextFocusView
import ui.hideKeyboard

import app.ui.utils.ContextUtils
import uiutils.ViewUtils

import utils.DeviceType
import app.call.device.DoubleTapTracker
import app.call.device.KeyCode
import app.call.device.KeyNavigationListener
import utils.bindUserAvatar
import utils.canRecoverFrom
import utils.isConfirmKey
import utils.isDeviceLocked
import utils.isDownKey
import utils.isLeftKey
import utils.isNavigationKey
import utils.isNextKey
import utils.isRightKey
import utils.isScreenLocked
import utils.isUpKey
import utils.openLauncherActivity
import utils.participantDisplayName
import handlerutil.runOnMainHandler
import utils.wakeScreen

/**
 * UI representation for chat rooms
 */
internal class PrivatorChatActivity : PrivatorBaseActivity(), ExceptionComponent, ChatScreenListener, KeyNavigationListener {

    /**
     * Set in readIntentUsers from whether the transformed chat configuration has an audio, video
     * or conference call option; onCreateOptionsMenu shows and wires the matching menu item only
     * when its flag is true.
     */
    private var audioCallEnabled = false
    private var videoCallEnabled = false
    private var conferenceCallEnabled = false

    /**
     * User reference
     */
    private val targetUserAlias by lazy {
        // Only the first alias of the list extra is used; with no extras or no list the alias is
        // an empty string, which readIntentUsers and startChatRoomSession treat as having no
        // participant.
        intent.extras?.getStringArrayList("TARGET_USER_ALIASES_KEY")?.get(0) ?: ""
    }

    /**
     * Public because the room callback in subscribeToChatRoom writes it through the companion
     * instance; readIntentUsers first builds it from the channel registry, and it feeds
     * chatStoreKey, notification clearing and the presenter.
     */
    var roomKey: String? = null
    private var contactModel: UserProfile? = null
    private var chatPresenter: ChatPresenter? = null
    /**
     * Chosen by openChatRoom and passed to the ChatPresenter constructor, so it must be set before
     * initChatPresenter runs.
     */
    private var storageMode: MessageStorageAction? = null
    /**
     * Created in setupViews; later code dereferences it with !!, which relies on onCreate calling
     * setupViews before any key or session handling.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var chatRoomCallback: EventListener? = null
    /**
     * Non-null while a participant fetch runs; fetchParticipantDetails returns early while it is
     * set, so this method starts one fetch at a time, and onDestroy cancels it.
     */
    private var fetchJob: Job? = null
    /**
     * The first ImageButton child of the toolbar, found by setupToolbarFocus; up and left
     * navigation move focus here, and it stays null when the toolbar has no such child.
     */
    private var toolbarFocusView: View? = null
    /**
     * Last presence seen for the target; onCallStatusChanged replays it after a call, and
     * onSession sets it to ONLINE when the target sends a message.
     */
    private var userPresence: UserPresenceEvent? = null
    /**
     * Receives navigation keys that arrive while the message list is not focused (see onKeyDown).
     */
    private val backPressedHandler = DoubleTapTracker(this)
    private val touchHandler by lazy { TouchHandler(this) }
    /**
     * Null until startChatRoomSession builds it; a non-null value stops onResume from starting a
     * second session.
     */
    private var callRequest: CallRequest? = null

    /** The participants' details (the base screen's contacts) and their lookup. */
    private var usersDetails: Iterable<UserDetails>?
        get() = contacts
        set(value) { contacts = value }
    private val usersDetailsJob get() = contactsJob

    /** A view of the layout, or null where the layout has none (as the views are looked up, unchecked). */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T

    /**
     * Snackbar shown while the chat is unavailable
     */
    private val snackbar by lazy {
        // Indefinite, so it stays until dismissed; lazy creation means main_view is looked up on
        // first use, after setContentView.
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.main_view), R.string.chat_unavailable, Snackbar.LENGTH_INDEFINITE)
    }

    private val callManager: PrivatorSDK = PrivatorSDK.instance
    /**
     * Read once at construction; it is null when the chat module is not a ChatModuleImpl or has no
     * client, and onCreate then finishes with ChatNotInitializedException.
     */
    private val chatRoom: ChatClient? = (callManager.getChatModule() as? ChatModuleImpl)?.chatClient
    /**
     * Rebuilt for the current call by setupSnackbarState; observeRecordingState and hideSnackbar
     * attach and detach it as the call's recording observer.
     */
    private var snackbarPresenter: CallRecordingSnackbar? = null

    /**
     * Whether the recording snackbar is currently observing the ongoing call.
     */
    private var snackbarShown = false

    /**
     * Snackbar notifier for the ongoing call shown inside the chat
     */
    private var connectionStatusController: BaseCallParticipantMutedSnackbarNotifier? = null

    /**
     * Registered in setupViews and removed in onDestroy; highlights move only in key navigation
     * mode with window focus, so touch use leaves views unhighlighted.
     */
    private val focusListenerImpl = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        if (PrivatorBaseActivity.keyNavigationActive && hasWindowFocus()) {
            unHighlightView(oldFocus)
            highlightFocusedView(newFocus)
        }
    }

    /**
     * The !! throws on first access when the SDK has no chat settings; initChatPresenter reads
     * activeCallHelper from it.
     */
    private val chatSettings by lazy { callManager.chatSettings!! }
    /**
     * Set by readIntentUsers from the launcher extra; when true, handleWindowFlags skips the
     * lock-screen setup and onBackPressed may finish the task even on a locked device.
     */
    private var launchedFromCallActivity = false

    /**
     * Passed to callManager.connect when the chat module is disconnected; on the first ready
     * ChatModule it unregisters itself and starts the session, ignoring other modules. Being lazy,
     * the same object is what onPause and onDestroy unregister.
     */
    private val moduleListener by lazy {
        object : ModuleObserver {
            override fun onReady(module: Module) {
                if (module !is ChatModule) return
                callManager.unregisterListener(this)
                startChatRoomSession()
            }

            override fun onError(module: Module, throwable: Throwable) {
            }

            override fun onDisconnected(module: Module) {
            }

            override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {
            }
        }
    }

    private val callEventListener = object : CallEventListener {
        // Any call error shows the same chat call error dialog.
        override fun onCallError(call: Call, callException: CallException) {
            showErrorDialog(resources.getString(R.string.chat_call_error))
        }

        override fun onCallConnected(call: Call) {
            findViewById<MaterialButton>(R.id.ongoing_call_button).visibility = View.VISIBLE
            setupCallButtonFocus()
        }

        // Posted to the UI thread; re-shows the ongoing-call button and rebuilds the recording and
        // admin snackbars against the call module's current call.
        override fun onCallEnded(call: Call) = runOnUiThread {
            findViewById<MaterialButton>(R.id.ongoing_call_button).visibility = View.VISIBLE
            setupCallButtonFocus()
            setupSnackbarState()
            setupAdminSnackbar()
        }

        // Hides the button and detaches the recording snackbar, resetting snackbarShown so
        // observeRecordingState can attach again later; invalidateOptionsMenu makes
        // onCreateOptionsMenu rebuild the call items.
        override fun onCallStarted(call: Call) {
            findViewById<MaterialButton>(R.id.ongoing_call_button).visibility = View.GONE
            hideSnackbar()
            snackbarShown = false
            invalidateOptionsMenu()
        }
    }

    private var callConfiguration: CustomChatConfiguration? = null

    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Although the receiver is registered for screen on, screen off and user present, only
            // screen off acts: it withdraws show-when-locked and turn-screen-on so the screen is
            // not shown over the lock screen after it next turns off. API 27 and up use the
            // activity methods, older versions clear the window flags.
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(false)
                    setTurnScreenOn(false)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                }
            }
        }
    }

    /**
     * Includes this instance's toString so two activities for the same room get different keys for
     * UserContactManager; e.g. roomKey "r1" gives "chatr1" followed by the object string, and a
     * null roomKey inserts "null".
     */
    private val chatStoreKey
        get() = "chat${roomKey}${this}"

    /**
     * Posted to the UI thread because fetchParticipantDetails and the base class may call it from
     * other threads' code paths.
     */
    override fun onContactsUpdated() = runOnUiThread { updateParticipantHeader() }

    /**
     * Handles a received message
     *
     * @param message the message received
     */
    override fun onSession(message: ChatDbMessage) {
        // Ignored when no activity is tracked or there is no chat client.
        if (instance == null || chatRoom == null) return
        // Counts only messages from someone other than the local user, only while the unread
        // widget is shown and only when k2() on the layout manager is above zero; a null layout
        // manager yields -1, so nothing is added. The post lets the count update after the
        // recycler's pending layout.
        if (findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget)?.isShown == true && message.userId != chatRoom.id) {
            if ((layoutManager?.k2() ?: -1) > 0) findViewById<RecyclerView>(R.id.message_recycler_view).post {
                findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).addUnreadMessages()
            }
        }
        // A message from the target means they are online; the check avoids resetting the widget
        // when presence already says ONLINE.
        if (message.userId == targetUserAlias && userPresence?.status != UserPresence.ONLINE) {
            userPresence = UserPresenceEvent(targetUserAlias, UserPresence.ONLINE)
            findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.Online())
        }
        // No notification while the app is in the foreground and the tracked instance is resumed.
        if (LifecycleStateObserver.isInForeground() && instance!!.isActivityResumed) return
        val aliases = ArrayList<String>()
        // Notification aliases are all known participant aliases, or else the sender plus the
        // local user id.
        if (usersDetails != null) aliases.addAll(usersDetails!!.map { it.userAlias })
        else {
            aliases.add(message.userId)
            chatRoom.id?.let { aliases.add(it) }
        }
        // A missing timestamp is sent as -1; roomKey and chatRoom.id are asserted non-null, so
        // this path expects the room session to have set roomKey.
        CallNotifier.showChatNotification(applicationContext, IncomingChatMessage(message.timestamp ?: -1L, roomKey!!, "", aliases, chatRoom.id!!, message.userId, message.content))
    }

    /**
     * Change user status
     *
     * @param userPresenceEvent the user status
     */
    override fun onUpdate(userPresenceEvent: UserPresenceEvent) {
        // Stored first so onCallStatusChanged can replay it; offline shows the formatted last-seen
        // time, or the offline text when formatting returns null.
        userPresence = userPresenceEvent
        if (userPresenceEvent.status == UserPresence.ONLINE) findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.Online())
        else {
            val time = DateFormatter.format(this, DateFormatter.parse(userPresenceEvent.lastSeen)) ?: resources.getString(R.string.chat_user_status_offline)
            findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.Offline(time))
        }
    }

    /**
     * Handle key navigation.
     *
     * @param keyCode the key code
     * @param event the key event
     * @param isKeyUp whether the key has been released
     * @param isRepeated whether the key event is repeated
     */
    private fun handleKeyNavigation(keyCode: Int, event: KeyEvent?, isKeyUp: Boolean, isRepeated: Boolean) {
        // Branches are tried in order: a confirm key clicks the last focused view on every event
        // kind; up on a non-repeated release, or left while the input is focused, jumps to the
        // toolbar; down on release from the toolbar or a menu item goes to the input; anything
        // else asks findNextFocusView, whose failures runCatching swallows. Whatever holds focus
        // afterwards is highlighted.
        val code = KeyCode(keyCode)
        // Only onKeyReleased passes isKeyUp true and onKeyRepeated passes it false, so a repeated
        // key never counts as released.
        val released = isKeyUp && !isRepeated
        if (isConfirmKey(code)) {
            val view = lastFocusedView
            view?.performClick()
        } else if ((isUpKey(code) && released) || (isInputFocused() && isLeftKey(code))) {
            toolbarFocusView?.requestFocus()
            focusToolbarButtons()
        } else if (isDownKey(code) && released && (lastFocusedView == toolbarFocusView || lastFocusedView is ActionMenuItemView)) {
            findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout)?.input?.requestFocus()
        } else runCatching {
            findNextFocusView(this, keyCode, findViewById<CoordinatorLayout>(R.id.main_view))?.requestFocus()
        }
        highlightFocusedView(window.decorView.findFocus())
    }

    override fun onKeyPressed(keyCode: Int, event: KeyEvent?) {
        handleKeyNavigation(keyCode, event, false, false)
    }

    override fun onKeyReleased(keyCode: Int, event: KeyEvent?) {
        handleKeyNavigation(keyCode, event, true, false)
    }

    override fun onKeyRepeated(keyCode: Int, event: KeyEvent?, repeatCount: Int) {
        handleKeyNavigation(keyCode, event, false, true)
    }

    /**
     * Dispatch key event
     *
     * @param event The event
     * @return A boolean
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return super.dispatchKeyEvent(event)
        // A confirm key while an EditText holds focus must reach the field through normal
        // dispatch, so it is excluded from the shortcut below.
        val editTextFocused = isConfirmKey(KeyCode(event.keyCode)) && window.decorView.findFocus() is EditText
        // Navigation key downs skip normal dispatch and go straight to onKeyDown; key ups and
        // other keys dispatch as usual.
        if (isNavigationKey(KeyCode(event.keyCode)) && event.action == KeyEvent.ACTION_DOWN && !editTextFocused) return onKeyDown(event.keyCode, event)
        return super.dispatchKeyEvent(event)
    }

    /**
     * Dispatch touch event
     *
     * @param event The event
     * @return A boolean
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // On smart glasses every touch is consumed here and handed to touchHandler, so views never
        // receive touch events.
        if (DeviceType.isSmartGlass()) {
            event?.let { touchHandler.handleTouchEvent(it) }
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val code = KeyCode(keyCode)
        val navigation = isNavigationKey(code)
        // Any navigation key switches the shared key navigation flag on, which enables the focus
        // highlighting in focusListenerImpl and onWindowFocusChanged.
        if (navigation) PrivatorBaseActivity.keyNavigationActive = true
        if (!navigation) return super.onKeyDown(keyCode, event)
        // Events are processed here only if the message list is focused
        if (!isMessageListFocused()) {
            // Outside the list, navigation keys are consumed after the back-press tracker sees
            // them, so list-style moves below never apply.
            backPressedHandler.onKeyEvent(keyCode, event)
            return true
        }
        val isMessageAvailable = findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget)?.visibility == View.VISIBLE
        when {
            // Right leaves the list for the unread widget when it is visible, otherwise for the
            // input.
            isRightKey(code) -> {
                (if (isMessageAvailable) findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget) else findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input)?.requestFocus()
                return true
            }
            isLeftKey(code) -> {
                toolbarFocusView?.requestFocus()
                focusToolbarButtons()
                return true
            }
            // Down or next leaves the list for the input only when the focused view is the one
            // layoutManager.R(0) returns and k2() returns 0.
            layoutManager!!.R(0) == lastFocusedView && layoutManager!!.k2() == 0 && (isDownKey(code) || isNextKey(code)) -> {
                findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
                return true
            }
            else -> {
                // An IntRef lets the posted lambda read the adjusted position; with no focused
                // position the key gets default handling.
                val nextFocusedPosition = Ref.IntRef()
                findFocusedPosition(findViewById<RecyclerView>(R.id.message_recycler_view))?.also { nextFocusedPosition.element = it }
                        ?: return super.onKeyDown(keyCode, event)
                // Up adds one and down or next subtracts one, other keys keep the position; e.g. a
                // focused item at 4 with up targets 5.
                when {
                    isUpKey(code) -> nextFocusedPosition.element += 1
                    isDownKey(code) || isNextKey(code) -> nextFocusedPosition.element -= 1
                }
                findViewById<RecyclerView>(R.id.message_recycler_view).n1(nextFocusedPosition.element)
                unHighlightView(lastFocusedView)
                // Focus is requested after a post so the recycler can lay out the target row
                // following n1.
                findViewById<RecyclerView>(R.id.message_recycler_view).post { requestFocusAtPosition(nextFocusedPosition, keyCode) }
                return true
            }
        }
    }

    /**
     * Focuses the message at the given position, or the next focusable view if it is not laid out
     */
    private fun requestFocusAtPosition(nextFocusedPosition: Ref.IntRef, keyCode: Int) {
        // Uses the view layoutManager.R returns for the position and falls back to
        // findNextFocusView when that is null; on smart glasses the row is made focusable first so
        // requestFocus can take.
        var view = layoutManager!!.R(nextFocusedPosition.element)
        if (DeviceType.isSmartGlass()) {
            view?.isFocusable = true
            view?.isFocusableInTouchMode = true
        }
        if (view == null) view = findNextFocusView(this, keyCode, findViewById<CoordinatorLayout>(R.id.main_view))
        view?.requestFocus()
    }

    /**
     * Checks if input is focused
     *
     * @return true if it is focused else false
     */
    private fun isInputFocused(): Boolean = lastFocusedView == findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input

    /**
     * Checks if message list is focused
     *
     * @return true if it is focused else false
     */
    private fun isMessageListFocused(): Boolean {
        // The list counts as focused only when the last focused view is a direct child of the
        // recycler, so a view nested inside a row does not count.
        val focusedView = lastFocusedView
        return focusedView?.parent == findViewById<RecyclerView>(R.id.message_recycler_view)
    }

    /**
     * Focus on toolbar buttons
     */
    private fun focusToolbarButtons() {
        // Only on smart glasses; expects the toolbar's third child to be a ViewGroup (the cast
        // throws otherwise) and makes each of its children focusable.
        if (!DeviceType.isSmartGlass()) return
        (findViewById<MaterialToolbar>(R.id.toolbar).getChildAt(2) as ViewGroup).let {
            for (i in 0 until it.childCount) it.getChildAt(i).run {
                isFocusable = true
                isFocusableInTouchMode = true
            }
        }
    }

    /**
     * Create options menu
     *
     * @param menu The menu
     * @return A boolean
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        // While the call activity has an instance, items keep their menu-resource visibility and
        // get no click listeners, and focusToolbarButtons is skipped.
        if (PrivatorCallActivity.instance != null) return super.onCreateOptionsMenu(menu)
        if (audioCallEnabled) {
            menu.findItem(R.id.audio_call_item)?.apply {
                isVisible = true
                setOnMenuItemClickListener {
                    startAudioCall()
                    true
                }
            }
        }
        if (videoCallEnabled) {
            menu.findItem(R.id.video_call_item)?.apply {
                isVisible = true
                setOnMenuItemClickListener {
                    startVideoCall()
                    true
                }
            }
        }
        if (conferenceCallEnabled) {
            menu.findItem(R.id.conference_call_item)?.apply {
                isVisible = true
                setOnMenuItemClickListener {
                    startConferenceCall()
                    true
                }
            }
        }
        val ret = super.onCreateOptionsMenu(menu)
        // Runs after super so the toolbar children exist when they are made focusable.
        focusToolbarButtons()
        return ret
    }

    @SuppressLint("NewApi")
    override fun onDestroy() {
        // Cancels the contact request keyed by this instance and releases listeners, jobs and
        // widget callbacks before clearing the references.
        UserContactManager.cancelPendingRequest(chatStoreKey)
        callManager.unregisterListener(moduleListener)
        fetchJob?.cancel()
        usersDetailsJob?.cancel()
        fetchJob = null
        chatRoomCallback = null
        snackbarPresenter = null
        connectionStatusController?.cancelObserver()
        connectionStatusController = null
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout)?.release()
        findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget)?.setCallback(null)
        // Clears the companion only when it still points here, so a newer activity already tracked
        // stays tracked.
        if (instance == this) instance = null

        window?.decorView?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusListenerImpl)
        // runCatching covers the case where onCreate returned before registerScreenReceiver, as
        // for a duplicate alias, where unregistering would throw IllegalArgumentException.
        runCatching { unregisterReceiver(screenStateReceiver) }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Re-applies the lock-screen flags for the new launch intent.
        handleWindowFlags()
    }

    /**
     * Handle selection of an item in the provided menu.
     *
     * @param item The menu item that was selected.
     *
     * @return Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dispatch before pause
     */
    override fun onPause() {
        // Listeners and the recording observer are detached while paused; onResume adds them back.
        hideKeyboard(true)
        callManager.unregisterListener(moduleListener)
        callManager.callModule?.removeListener(callEventListener)
        hideSnackbar()
        super.onPause()
    }

    /**
     * Starts the chat room session if it has not been started yet, connecting the chat module when it is disconnected, and listens to call events.
     */
    override fun onResume() {
        super.onResume()
        // The ongoing-call button is shown only while the call module reports it is running.
        findViewById<MaterialButton>(R.id.ongoing_call_button).visibility = if (callManager.callModule?.isRunning == true) View.VISIBLE else View.GONE
        setupCallButtonFocus()
        invalidateOptionsMenu()
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
        // Any module status other than CONNECTED shows waiting for network until the presenter
        // reports otherwise.
        if (callManager.getChatModule()?.status != ModuleStatus.CONNECTED) findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.WaitingForNetwork())
        observeRecordingState()
        // Starts a session only once: a disconnected module is connected first and moduleListener
        // starts the session when ready, otherwise startChatRoomSession runs now and returns early
        // if the chat client has no id.
        if (callRequest == null) {
            if (callManager.getChatModule()?.status == ModuleStatus.DISCONNECTED) callManager.connect(moduleListener)
            else startChatRoomSession()
        }
        callManager.callModule?.addListener(callEventListener)
        // Opening the room clears its pending chat notifications.
        roomKey?.let { ChatNotificationManager.clearChannelNotifications(applicationContext, it) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing window focus or leaving key navigation drops the highlight.
        if (hasFocus && PrivatorBaseActivity.keyNavigationActive) highlightFocusedView(window.decorView.findFocus())
        else unHighlightView(lastFocusedView)
    }

    override fun highlightFocusedView(view: View?) {
        // Ensures something is focused before choosing what to highlight.
        focusInputIfNothingFocused()
        // When the list was last focused but real focus sits on a menu item view, focus is pushed
        // to the ongoing-call button if visible and then the toolbar view, and the base highlight
        // is skipped.
        if (isMessageListFocused() && window.decorView.findFocus() is ActionMenuItemView) {
            if (findViewById<MaterialButton>(R.id.ongoing_call_button).visibility == View.VISIBLE) findViewById<MaterialButton>(R.id.ongoing_call_button).requestFocus()
            toolbarFocusView?.requestFocus()
            focusToolbarButtons()
            return
        }
        super.highlightFocusedView(view)
    }

    /**
     * Focuses the chat input when no view has been focused yet
     */
    private fun focusInputIfNothingFocused() {
        // lastFocusedView is set before the nested highlightFocusedView call, so that call returns
        // here at once instead of recursing.
        if (lastFocusedView != null) return
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
        lastFocusedView = findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input
        highlightFocusedView(window.decorView.findFocus())
    }

    private fun updateUnreadWidget(activity: PrivatorChatActivity) {
        // k2() from the recycler's layout manager is used as the unread count; e.g. 3 sets the
        // count to 3 and shows the widget, 0 hides it.
        val firstVisiblePos = (activity.findViewById<RecyclerView>(R.id.message_recycler_view).layoutManager as LinearLayoutManager).k2()
        activity.findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).setUnreadCount(firstVisiblePos)
        if (firstVisiblePos < 1) activity.findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).hide() else activity.findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).show()
    }

    /**
     * Fetch participant details.
     */
    private fun fetchParticipantDetails() {
        // Known details only refresh the header; otherwise one IO coroutine fetches the local user
        // and the target with a 3000 ms argument, then updates the header and clears fetchJob on
        // the main thread.
        if ((usersDetails?.count() ?: 0) > 0) {
            onContactsUpdated()
            return
        }
        if (fetchJob != null) return
        fetchJob = CoroutineScope(Dispatchers.IO).launch {
            UserContactManager.cancelPendingRequest(chatStoreKey)
            // chatRoom and its id are asserted non-null, which holds when called from
            // startChatRoomSession after its id check.
            usersDetails = UserContactManager.fetchUsersDetails(chatStoreKey, listOf(chatRoom!!.id!!, targetUserAlias), 3000L)
            withContext(Dispatchers.Main) {
                onContactsUpdated()
                fetchJob = null
            }
        }
    }

    /**
     * Shows the name and the avatar of the other participant in the toolbar
     */
    private fun updateParticipantHeader() {
        // The other participant is the first detail whose alias is not the local user's; if none
        // is found the header is left unchanged. The name comes from the chat client, falling back
        // to the session store.
        val participant = usersDetails?.firstOrNull { it.userAlias != chatRoom!!.id!! } ?: return
        val contactNameView = findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactNameView
        if (contactNameView != null) {
            val displayNameProvider = callManager.chatClient ?: callManager.sessionStore
            contactNameView.text = displayNameProvider.format(participant, DisplayNameOptions(ModuleType.Chat, false))
        }
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactNameView?.visibility = View.VISIBLE
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.visibility = View.VISIBLE
        if ((usersDetails?.count() ?: 0) > 0) {
            findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactImageView?.let { bindUserAvatar(it, participant) }
            findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactImageView?.visibility = View.VISIBLE
        } else findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactImageView?.visibility = View.GONE
    }

    /**
     * Called once from onCreate; see screenStateReceiver for which actions act.
     */
    private fun registerScreenReceiver() {
        IntentFilter().run {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            registerReceiver(screenStateReceiver, this)
        }
    }

    /**
     * Handles windows flags
     */
    private fun handleWindowFlags() {
        // Only a locked device, not launched from the call screen, with this activity as task root
        // gets shown over the lock screen and turns the screen on.
        if (isDeviceLocked(this) && !launchedFromCallActivity && isTaskRoot) {
            showOverLockScreen()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    /**
     * Sets up the views
     */
    private fun setupViews() {
        // Runs in onCreate right after setContentView and before the intent checks, so every early
        // finish still has initialised views.
        layoutManager = LinearLayoutManager(this)
        layoutManager!!.L2(LinearLayoutManager.VERTICAL)
        layoutManager!!.M2(true)
        findViewById<RecyclerView>(R.id.message_recycler_view).apply {
            // No item animator and a ChatItemDecoration on the list.
            itemAnimator = null
            layoutManager = this@PrivatorChatActivity.layoutManager
            i(ChatItemDecoration())
        }
        findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).hide()
        // Each scroll posts an unread widget refresh so it reads the position after layout
        // settles.
        findViewById<RecyclerView>(R.id.message_recycler_view).o(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerView.post { updateUnreadWidget(this@PrivatorChatActivity) }
            }
        })
        // Clicking the unread widget calls A1 on the recycler and J1(0) on the layout manager; in
        // key navigation mode the row from R(0) is then focused and highlighted after a post.
        findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).setCallback(object : UnreadMessagesCallback {
            override fun onUnreadMessagesClicked() {
                findViewById<RecyclerView>(R.id.message_recycler_view).A1()
                layoutManager?.J1(0)
                if (!PrivatorBaseActivity.keyNavigationActive) return
                findViewById<RecyclerView>(R.id.message_recycler_view).post {
                    layoutManager?.R(0)?.let {
                        it.requestFocus()
                        this@PrivatorChatActivity.highlightFocusedView(it)
                    }
                }
            }
        })
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).setCallback(object : ChatInputCallback {
            override fun onTextChanged(text: String) {
                // Only space characters count as blank; tabs or newlines make the text non-blank.
                // E.g. "  " deactivates send, "hi" activates it and calls chatPresenter.pause().
                val empty = text.all { it.toString() == " " }
                findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).send?.isActivated = !empty
                if (text.isNotEmpty() && !empty) chatPresenter?.pause()
            }

            override fun onSend(text: String) {
                // The same blank rule as onTextChanged gates sending, so an empty or all-space
                // text sends nothing.
                text.takeIf { it.isNotEmpty() && !it.all { char -> char.toString() == " " } }?.let { chatPresenter?.sendTextMessage(it) }
            }
        })
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.z("")
        supportActionBar!!.x(true)
        supportActionBar!!.u(true)
        supportActionBar!!.v(true)
        // Runs after the action bar setup, searching the toolbar's children for an ImageButton as
        // they are at this point.
        setupToolbarFocus()
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)?.contactImageView?.visibility = View.VISIBLE
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.WaitingForNetwork())
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).input?.hint = resources.getText(R.string.chat_input_hint)
        // The ongoing-call button hides the keyboard before opening the running call.
        findViewById<MaterialButton>(R.id.ongoing_call_button).setOnClickListener {
            hideKeyboard(true)
            callManager.openOngoingCall()
        }
        // Builds the recording and admin snackbars for a call already running when the screen
        // opens; both return at once without a CallModel.
        setupSnackbarState()
        setupAdminSnackbar()
        window?.decorView?.viewTreeObserver?.addOnGlobalFocusChangeListener(focusListenerImpl)
    }

    private fun showOverLockScreen() {
        // API 27 and up show over the lock screen and wake the screen only when it is locked, but
        // always turn the screen on; older versions combine the same choices into window flags.
        val locked = isScreenLocked(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (locked) {
                setShowWhenLocked(true)
                wakeScreen(this, "com.example.android_sdk:notification")
            }
            setTurnScreenOn(true)
        } else {
            var flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (locked) {
                wakeScreen(this, "com.example.android_sdk:notification")
                flags = flags or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            }
            window.addFlags(flags)
        }
    }

    /**
     * Launches an audio call with the target alias and known participant details, reorders an
     * existing call activity to the front and passes the transformed configuration, with request
     * code 123; startVideoCall and startConferenceCall differ only in call type.
     */
    private fun startAudioCall() {
        val intent = createCallIntent(PrivatorLauncherIntent.Launcher().audioCall(this).withParticipants(ArrayList(listOf(targetUserAlias))).build(), usersDetails)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("CHAT_CALL_CONFIGURATION", callConfiguration)
        startActivityForResult(intent, 123)
    }

    private fun startVideoCall() {
        val intent = createCallIntent(PrivatorLauncherIntent.Launcher().videoCall(this).withParticipants(ArrayList(listOf(targetUserAlias))).build(), usersDetails)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("CHAT_CALL_CONFIGURATION", callConfiguration)
        startActivityForResult(intent, 123)
    }

    private fun startConferenceCall() {
        val intent = createCallIntent(PrivatorLauncherIntent.Launcher().conferenceCall(this).withParticipants(ArrayList(listOf(targetUserAlias))).build(), usersDetails)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("CHAT_CALL_CONFIGURATION", callConfiguration)
        startActivityForResult(intent, 123)
    }

    private fun setupCallButtonFocus() {
        // Only smart glasses need the button made focusable for key navigation.
        if (!DeviceType.isSmartGlass()) return
        findViewById<MaterialButton>(R.id.ongoing_call_button).isFocusable = true
        findViewById<MaterialButton>(R.id.ongoing_call_button).isFocusableInTouchMode = true
    }

    /**
     * Setup toolbar focus
     */
    private fun setupToolbarFocus() {
        // Finds the first ImageButton in the toolbar, gives it the toolbar navigation id and makes
        // it the list's next focus up; with none, toolbarFocusView stays null and up or left moves
        // do nothing.
        val firstButtonIndex = (0 until findViewById<MaterialToolbar>(R.id.toolbar).childCount).firstOrNull {
            findViewById<MaterialToolbar>(R.id.toolbar).getChildAt(it) is ImageButton
        }
        firstButtonIndex?.let {
            val view = findViewById<MaterialToolbar>(R.id.toolbar).getChildAt(it)
            toolbarFocusView = view
            if (DeviceType.isSmartGlass()) {
                toolbarFocusView!!.isFocusable = true
                toolbarFocusView!!.isFocusableInTouchMode = true
            }
            view.id = R.id.toolbar_navigation_button
            findViewById<RecyclerView>(R.id.message_recycler_view).nextFocusUpId = R.id.toolbar_navigation_button
        }
    }

    /**
     * Start chat room with entity specified from a user prefer
     *
     * @param roomKey the room key
     * @param model   the user model
     * @param enum    the storage
     */
    private fun openChatRoom(roomKey: String, model: UserProfile, enum: MessageStorageAction) {
        // An empty room key is ignored, leaving storage mode and contact unchanged.
        if (roomKey.isEmpty()) return

        storageMode = enum
        contactModel = model
        initChatPresenter(roomKey)
    }

    @SuppressLint("NewApi")
    private fun initChatPresenter(roomKey: String) {
        // The presenter is created once, only when the channel registry already contains the room,
        // and the placeholder view is removed at that point; an existing presenter just receives
        // the key.
        if (chatPresenter == null) {
            if (chatRoom!!.channelRegistry?.containsRoom(roomKey)!!) {
                findViewById<ConstraintLayout>(R.id.chat_container).removeView(findViewById<View>(R.id.chat_placeholder))
                chatPresenter = ChatPresenter(this, chatRoom, roomKey, this, findViewById<RecyclerView>(R.id.message_recycler_view), storageMode, chatSettings.activeCallHelper)
            }
        }
        chatPresenter?.setChatRoomKey(roomKey)
    }

    private fun notifyChatOpened() {
        // Only after startChatRoomSession built the request is the chat module told the chat
        // opened.
        if (callRequest == null) return
        callManager.getChatModuleImpl()?.onChatOpened(callRequest!!, this)
    }

    private fun setupAdminSnackbar() {
        // Only runs while the current call is a CallModel. The admin's alias stands for the display
        // name when the participant is not found in the room.
        val call = callManager.callModule?.currentCall as? CallModel ?: return
        // The previous notifier is cancelled first so repeated calls, from setupViews and each
        // onCallEnded, leave a single observer.
        connectionStatusController?.cancelObserver()
        val notifier = BaseCallParticipantMutedSnackbarNotifier(call, findViewById<CoordinatorLayout>(R.id.chat_snackbar_layout), CallSnackbar.SnackbarPosition.Chat, lifecycleScope, { isActivityResumed },
                { adminUserId: String ->
                    call.room?.participants?.findParticipant(adminUserId)?.let { participant ->
                        val sdk = PrivatorSDK.instance
                        participantDisplayName(participant, usersDetails, sdk.chatClient ?: sdk.sessionStore)
                    } ?: adminUserId
                })
        // The admin snackbar sits 16 dp from the top of the chat snackbar layout.
        notifier.updateTopMargin(ContextUtils.dpToPx(this, 16f))
        connectionStatusController = notifier
    }

    private fun setupSnackbarState() {
        // Replaces snackbarPresenter with one bound to the current call; it is attached now only
        // when resumed, otherwise onResume attaches it.
        val callModel = callManager.callModule?.currentCall as? CallModel ?: return
        val recordingSnackbar = CallRecordingSnackbar(callModel, findViewById<CoordinatorLayout>(R.id.chat_snackbar_layout), CallSnackbar.SnackbarPosition.Chat) { isActivityResumed }
        recordingSnackbar.setTopMargin(ContextUtils.dpToPx(this, 16f))
        snackbarPresenter = recordingSnackbar
        if (!isActivityResumed) return
        observeRecordingState()
    }

    /**
     * Shows the recording state of the ongoing call and observes its changes
     */
    private fun observeRecordingState() {
        val call = callManager.callModule?.currentCall as? CallModel ?: return
        val recordingSnackbar = snackbarPresenter
        // snackbarShown keeps the same observer from being added twice across resume cycles; the
        // snackbar first takes the call's current recording state.
        if (recordingSnackbar != null && !snackbarShown) {
            recordingSnackbar.setRecording(call.recordingState == CallRecordingState.STARTED)
            call.addRecordingObserver(recordingSnackbar)
            snackbarShown = true
        }
    }

    /**
     * Creates the chat request and starts the chat room session
     */
    private fun startChatRoomSession() {
        // Needs the chat client's id; the default configuration is passed through the SDK's
        // configuration transformer and kept for the call intents.
        if (chatRoom?.id == null) return
        val userId = chatRoom.id!!
        callRequest = CallRequest(ChatParameters(userId, listOf(targetUserAlias)))
        callRequest!!.configuration = DefaultChatConfiguration()
        callManager.chatSettings!!.configurationTransformer.transform(callRequest!!)
        callConfiguration = callRequest!!.configuration
        callRequest!!.configuration = callConfiguration!!
        // Runs after callConfiguration is set because readIntentUsers reads its options with !!;
        // it also sets roomKey, which the notification clearing below asserts.
        readIntentUsers()
        // With no target alias readIntentUsers has already finished the activity, so nothing is
        // subscribed.
        if (targetUserAlias.isEmpty()) return
        ChatNotificationManager.clearChannelNotifications(applicationContext, roomKey!!)
        subscribeToChatRoom()
        notifyChatOpened()
        invalidateOptionsMenu()
        fetchParticipantDetails()
    }

    @SuppressLint("NewApi")
    private fun readIntentUsers() {
        // onCreate has already checked that extras exist; the room key is built from the local id
        // plus the target alias.
        val bundle = intent.extras!!
        roomKey = chatRoom!!.channelRegistry?.createRoomKey(listOf(chatRoom.id!!) + targetUserAlias)
        contactModel = UserProfile(targetUserAlias, "", "", "", "")
        audioCallEnabled = callConfiguration!!.options.audioCall != null
        videoCallEnabled = callConfiguration!!.options.videoCall != null
        conferenceCallEnabled = callConfiguration!!.options.conferenceCall != null
        val launcherActivity = intent.getStringExtra("PRIVATOR_LAUNCHER_ACTIVITY_KEY")
        // Matches the launcher extra by substring against either call activity class name.
        launchedFromCallActivity = launcherActivity?.contains("com.privator.android_sdk.call.PrivatorCallSingleInstanceActivity") == true
                || launcherActivity?.contains("com.privator.android_sdk.call.PrivatorCallActivity") == true
        if (targetUserAlias.isEmpty()) return finishWithCause(ChatParticipantsInvalidException)
        // Each entry of the details array is cast to UserDetails; a missing array leaves
        // usersDetails null, and fetchParticipantDetails then fetches them.
        val parcels = bundle.getParcelableArray("USERS_DETAILS")?.map { it as UserDetails }
        usersDetails = parcels
    }

    /**
     * Updates the unread messages widget after a batch of messages
     */
    override fun onBatch(messages: List<ChatDbMessage>) {
        // An empty batch changes nothing; otherwise, when k2() is above zero, the count is reset
        // and that value added, so e.g. 5 shows 5 unread.
        if (messages.isEmpty()) return
        runOnMainHandler {
            layoutManager?.k2()?.takeIf { it > 0 }?.let {
                findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).setUnreadCount(0)
                findViewById<CalmevoChatUnreadMessagesWidget>(R.id.unread_messages_widget).addUnreadMessages(it)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun subscribeToChatRoom() {
        // Does nothing once a presenter exists.
        if (chatPresenter != null) return
        chatRoomCallback = object : EventListener {
            override fun onEvent(roomStructureKey: String, model: UserProfile) {
                // Callbacks act on the companion instance on the main handler, so they reach
                // whichever chat activity is current and do nothing when none is.
                runOnMainHandler {
                    if (instance == null) return@runOnMainHandler
                    if (!instance!!.isFinishing) {
                        instance!!.roomKey = roomStructureKey
                        instance!!.openChatRoom(roomStructureKey, model, MessageStorageAction.SAVE_ALL_MESSAGES_TO_DB)
                    }
                }
            }

            // A subscription error cancels the result and finishes with ChatNotReadyException.
            override fun onError(throwable: Throwable) {
                runOnMainHandler {
                    if (instance == null) return@runOnMainHandler
                    instance!!.setResult(Activity.RESULT_CANCELED)
                    instance!!.finishWithCause(ChatNotReadyException)
                }
            }
        }
        // When the chat client is in ActiveState or IdleState, callManager.cleanUp() runs before
        // subscribing; other states subscribe directly.
        if (chatRoom!!.state is ChatClientState.ActiveState || chatRoom.state is ChatClientState.IdleState) callManager.cleanUp()
        chatRoom.subscribeTo(targetUserAlias, chatRoomCallback)
    }

    /**
     * Reports the cause to the chat module through dismissWithCause, which needs callRequest, then
     * finishes and removes the task; ChatModule.finishOpenChat also calls it.
     */
    fun finishWithCause(cause: ModuleException? = null) {
        cause?.let { dismissWithCause(it) }
        finishAndRemoveTask()
    }

    /**
     * Resets the chat info state
     */
    override fun onReset() {
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.WaitingForNetwork())
    }

    override fun onOnlineStateLost() {
        findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.Connecting())
    }

    /**
     * Hides the input and shows the unavailable chat snackbar
     */
    override fun onChatUnavailable() {
        // Returns when snackbar.M() is true, so input hiding and callback setup are not repeated.
        if (snackbar.M()) return
        findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout).visibility = View.GONE
        snackbar.s(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            // The padding is captured when the callback is created, so dismissal restores the
            // value from before the snackbar.
            private val initialPaddingBottom = findViewById<RecyclerView>(R.id.message_recycler_view).paddingBottom

            override fun onShown(transientBottomBar: Snackbar?) {
                super.onShown(transientBottomBar)
                // Pads the list by the snackbar view height plus 16 dp so the last messages stay
                // visible above it.
                ViewUtils.setPaddingBottom(findViewById<RecyclerView>(R.id.message_recycler_view), snackbar.I().height + ContextUtils.dpToPx(this@PrivatorChatActivity, 16f))
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                ViewUtils.setPaddingBottom(findViewById<RecyclerView>(R.id.message_recycler_view), initialPaddingBottom)
            }
        })
        snackbar.a0()
    }

    override fun recover(recoverStrategy: RecoverStrategy, throwable: Throwable) {
        // Only CLOSE_CURRENT_ACTIVITY acts, reporting the closure with the generic
        // unexpected-error message.
        if (recoverStrategy != RecoverStrategy.CLOSE_CURRENT_ACTIVITY) return
        dismissWithCause(ModuleException(application.resources.getString(R.string.chat_closed_with_unexpected_error)))
    }

    override fun onCallStatusChanged(inACall: Boolean) {
        // A call shows InCall; afterwards the last presence is replayed through onUpdate, or
        // PresenceUnavailable is shown if none was received.
        if (inACall) findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.InCall())
        else userPresence?.let { onUpdate(it) } ?: run { findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget).setState(CalmevoChatInfoWidget.State.PresenceUnavailable()) }
    }

    override fun onBackPressed() {
        val callScreen = callManager.callModule
        // With a running call on a locked device, back brings the call to the foreground;
        // otherwise a task-root activity that is unlocked, or launched from the call screen,
        // finishes its task and opens the launcher activity in chat mode. Every path then reports
        // closure, finishes and clears the instance.
        if (callScreen?.isRunning == true && isDeviceLocked(this)) {
            callScreen.currentCall?.let { callScreen.showCall(it, VisibilityState.FOREGROUND) }
        } else if (!isFinishing && isTaskRoot && (!isDeviceLocked(this) || launchedFromCallActivity)) {
            finishAndRemoveTask()
            openLauncherActivity(applicationContext, ChatMode.CHAT)
        }
        dismissWithCause()
        finish()
        instance = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = instance
        // A second activity for the same alias finishes itself and relaunches the existing
        // instance's intent to the front, returning before any setup or receiver registration.
        if (current != null && current != this) {
            if (targetUserAlias == instance?.targetUserAlias) {
                finish()
                val intent = instance!!.intent
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                return
            }
        }
        // A tracked activity for a different alias is finished and replaced by this one.
        if (instance != null && instance != this) {
            instance?.finish()
            instance = null
        }
        instance = this
        // The lambda reads instance when called, so it finishes whichever chat activity is current
        // at that time.
        ChatModule.finishOpenChat = { cause -> instance?.finishWithCause(cause) }
        handleWindowFlags()
        registerScreenReceiver()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_chat)
        setupViews()
        // Checks run in order: extras, call module, then chat module and client, each finishing
        // with its own exception.
        if (intent.extras == null) {
            finishWithCause(ChatInvalidParametersException)
            return
        }
        if (callManager.callModule == null) {
            finishWithCause(CallNotInitializedException)
            return
        }
        if (callManager.getChatModule() != null && chatRoom != null) {
            if (callManager.getChatModule()?.status == ModuleStatus.FAILED) {
                finishWithCause(ChatFailedException)
                return
            }
            // Unless the module is disconnected or no session user exists, the session starts now;
            // a chat client without an id sends the user to the launcher activity instead.
            // Otherwise the module is connected and moduleListener starts the session.
            if (callManager.getChatModule()!!.status != ModuleStatus.DISCONNECTED && callManager.session?.userId != null) {
                if (chatRoom.id == null) {
                    openLauncherActivity(this, ChatMode.CHAT)
                    return
                }
                if (callManager.session?.userId != null) startChatRoomSession()
                return
            }
            callManager.connect(moduleListener)
            return
        }
        finishWithCause(ChatNotInitializedException)
    }

    /**
     * Checks if the error can be handled
     *
     * @return true if can handle it, else false
     */
    override fun canHandle(throwable: Throwable): Boolean {
        // Whether recovery applies is decided by canRecoverFrom.
        return canRecoverFrom(throwable)
    }

    /**
     * Gets the recover strategy for the error.
     *
     * @return the strategy to restart current activity
     */
    override fun strategyFor(throwable: Throwable): RecoverStrategy {
        // Every handled error gets the restart strategy.
        return RecoverStrategy.RESTART_CURRENT_ACTIVITY
    }

    private fun dismissWithCause(cause: ModuleException? = null) {
        // Only a started session is reported as closed; a null cause means a normal close.
        if (callRequest == null) return
        callManager.getChatModuleImpl()?.onChatClosed(callRequest!!, this, cause)
    }

    private fun hideSnackbar() {
        // No-op without a CallModel or when the recording snackbar is not attached; otherwise
        // calls y() on its snackbar, detaches it and resets snackbarShown.
        val call = callManager.callModule?.currentCall as? CallModel ?: return
        val recordingSnackbar = snackbarPresenter
        if (recordingSnackbar != null && snackbarShown) {
            recordingSnackbar.snackbar?.y()
            call.removeRecordingObserver(recordingSnackbar)
            snackbarShown = false
        }
    }

    companion object {

        /**
         * At most one chat activity is tracked; only this class assigns it, in onCreate, onDestroy
         * and onBackPressed.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: PrivatorChatActivity? = null
            private set
    }
}
