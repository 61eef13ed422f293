/*
 * Routes call, chat, file, screen-share and in-call events from the SDK to listener objects
 * installed through setters, adding a silent-mode flag and a keyguard-locked flag read at the
 * moment of notifying. Listeners live in mutable fields of this single object, so each setter
 * replaces the previous one. The call and chat paths run the same sequence: build a launcher
 * intent, fetch user details on a Main-dispatcher coroutine, attach them to the intent under
 * "USERS_DETAILS", resolve a display title, then hand off to the listener on the main handler.
 * whenModuleReady holds back a block until a given module reports ready, starting, resuming or
 * reconnecting the SDK on the way.
 */
package app.bridge

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import app.call.CallScreen
import app.call.CallModuleImpl
import app.call.device.BroadcastSender
import app.call.device.ContextTokens
import handlerutil.runOnMainHandler
import app.call.device.UserNameResolver
import app.call.recording.toRecordingMode
import app.call2.CallInfo
import app.call2.CallInfoImpl
import chat.ChatModule
import app.chat2.IncomingChatLauncher as ChatCallbackInfo
import app.files.FileNotificationHandler
import app.files2.FileInfo
import filedownload.FileDownloadNotifier
import app.modules.core.Module
import app.modules.core.ModuleKind
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import app.screenshare.notification.ScreenShareNotificationConfig
import app.user.contacts.UserContactManager
import app.user.contacts.UserDetails
import call.CallModel
import call.CallNotificationData
import call.notification.CallNotificationListener
import call.notification.CallType as CallNotificationType
import call2.Call2
import call2.CallType as CallTypeEnum
import whiteboard.WhiteboardNotificationListener as ChatListener
import chat.notification.ChatNotificationListener
import chat2.IncomingChatMessage
import chat3.ChatInfoImpl
import com.calmevo.collaboration_suite_utils.ContextRetainer
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.launcher.PrivatorLauncherIntent as LauncherIntent
import notification.ScreenSharingNotification
import app.screenshare.ScreenShareListener
import screenshare2.ScreenShareInfo
import sdk.client.PrivatorSDK as ClientSdk
import sdk.client.SdkState

/** A class which is in charge of notifying call events. */
object CallNotifier {

  /**
   * Receives call and in-call notifications. It is also passed with !! into every
   * CallNotificationData, so it must be set before showCallNotification runs or that call throws.
   */
  private var callListener: CallNotificationListener? = null

  /**
   * Chat listener, read only through getChatNotification; when it is null, chat notifications are
   * dropped.
   */
  private var notifier: ChatNotificationListener? = null

  /**
   * When null, showFileNotification does nothing.
   */
  private var fileListener: FileNotificationHandler? = null

  private var chatListener: ChatListener? = null

  /**
   * When null, showScreenShareNotification does nothing.
   */
  private var screenShareListener: ScreenShareListener? = null

  /**
   * Created on first use; coroutines launched here start on the main thread.
   */
  private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

  /**
   * Keeps only the observer from the latest whenModuleReady call; earlier observers stay
   * registered with the SDK until they unregister themselves.
   */
  private var moduleListener: ModuleObserver? = null

  /** Returns the SDK call module, if it is a [CallModuleImpl]. */
  private fun getCallModule(): CallModuleImpl? {
    return ClientSdk.getInstance().callModule
  }

  /**
   * Notify a call event.
   *
   * @param context the [Context].
   * @param callInfo the [CallNotificationData].
   */
  private fun notifyCallEvent(context: Context, callInfo: CallNotificationData) {
    // Either the system ringer being silent or BroadcastSender reporting silent mode is enough to
    // mark the notification silent.
    var isSilentMode =
        BroadcastSender.audioManager().ringerMode == AudioManager.RINGER_MODE_SILENT ||
            BroadcastSender.isSilentMode(context)
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val isScreenLocked = keyguardManager.isKeyguardLocked
    getCallModule()?.let {
      // Notifies only while the module has a current call and this call's state is not ENDED,
      // ENDING or FAILED. A null state, for example when ongoingCall is null, passes because null
      // differs from all three. Because this runs after the user lookup, a call that ended in the
      // meantime is not notified.
      if (it.currentCall != null) {
        val state = callInfo.ongoingCall?.state
        if (state != Call2.CallState.ENDED &&
            state != Call2.CallState.FAILED &&
            state != Call2.CallState.ENDING) {
          callListener?.notifyCall(callInfo, isSilentMode, isScreenLocked)
        }
      }
    }
  }

  /**
   * Show call with users.
   *
   * @param myAlias the alias of the current user.
   * @param callInfo the [CallNotificationData].
   * @param users the users in the call.
   */
  private fun showCallWithUsers(
      myAlias: String,
      callInfo: CallNotificationData,
      users: Iterable<UserDetails>
  ) {
    val format = NotificationComponent(ModuleKind.CallKind, true)
    // Leaves out the current user so the title names only the others; with aliases [me, a, b] and
    // myAlias "me", it resolves names for [a, b].
    val participants = users.filter { it.userAlias != myAlias }
    // Name resolution uses chatClient, falling back to sessionStore when chatClient is null.
    val sdk = ClientSdk.getInstance() as ClientSdk
    callInfo.setCallInfo(
        UserNameResolver.resolve(participants, sdk.chatClient ?: sdk.sessionStore, format))
  }

  /**
   * Show a call notification given its [Call2].
   *
   * @param context the [Context].
   * @param myAlias the alias of the current user.
   * @param call the [Call2].
   * @param launcherIntent the [LauncherIntent].
   * @param participants the list of participants user ids.
   */
  private fun showCallWithNotification(
      context: Context,
      myAlias: String,
      call: Call2,
      launcherIntent: LauncherIntent,
      participants: List<String>
  ) {
    val caller = call.participants.caller.userId
    // Callee ids minus the caller's id; this is null when the call has no callees list.
    val receivers: List<String>? =
        call.participants.callees?.map { it.userId }?.filter { it != caller }
    // options, its callType and its recording must all be non-null. showCallNotification checks
    // only options, so a null callType or recording throws here.
    val innerCallInfo =
        CallInfoImpl(
            callId = call.callId,
            direction = call.direction,
            callType = call.options!!.callType!!,
            recordingMode = call.options!!.recording!!.toRecordingMode(),
            caller = caller,
            receivers = receivers)
    val callInfo = CallNotificationData(innerCallInfo, launcherIntent, null, call, callListener!!)
    // Registers the call synchronously, before the asynchronous user lookup starts.
    getCallModule()?.registerCall(callInfo)
    scope.launch {
      // The lookup key is built from the participant list's string form, for example
      // "callNotification[u1, u2]". A lookup still pending under the same key is cancelled first,
      // so repeated events for the same participants replace each other.
      UserContactManager.cancelPendingRequest("callNotification$participants")
      val users =
          UserContactManager.fetchUsersDetails("callNotification$participants", participants, 2500L)
      // Copies the fetched users into an array sized by their count so they can be stored as one
      // intent extra.
      val usersArray = arrayOfNulls<UserDetails>(users.count())
      users.forEachIndexed { index, user -> usersArray[index] = user }
      launcherIntent.putExtra("USERS_DETAILS", usersArray)
      showCallWithUsers(myAlias, callInfo, users)
      // Title resolution happens on the coroutine; the call listener is reached only on the main
      // handler.
      runOnMainHandler { notifyCallEvent(context, callInfo) }
    }
  }

  /**
   * Notify the chat listener about an incoming chat message.
   *
   * @param context the [Context].
   * @param launcherIntent the [LauncherIntent].
   * @param incomingChatMessage the [IncomingChatMessage].
   * @param users the users in the chat.
   */
  private fun showChatNotifications(
      context: Context,
      launcherIntent: LauncherIntent,
      incomingChatMessage: IncomingChatMessage,
      users: Iterable<UserDetails>
  ) {
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val isScreenLocked = keyguardManager.isKeyguardLocked
    val isSilentMode =
        BroadcastSender.audioManager().ringerMode == AudioManager.RINGER_MODE_SILENT ||
            BroadcastSender.isSilentMode(context)
    // The chat's participants are the aliases of the fetched users, not the raw participant list
    // of the message.
    val usersName = users.map { it.userAlias }
    val chatInfo =
        ChatInfoImpl(
            author = incomingChatMessage.author,
            participants = usersName,
        )
    val format = NotificationComponent(ModuleKind.ChatKind, true)
    val sdk = ClientSdk.getInstance() as ClientSdk
    // The title leaves out the message receiver, matching how the call path leaves out myAlias.
    val title =
        UserNameResolver.resolve(
            users.filter { it.userAlias != incomingChatMessage.receiver },
            sdk.chatClient ?: sdk.sessionStore,
            format)
    runOnMainHandler {
      // The listener is read twice; the !! in the argument list relies on notifier not changing
      // between the null check and that second read.
      getChatNotification()?.onChatChanged(
          ChatCallbackInfo(
              chatInfo, incomingChatMessage, launcherIntent, title, getChatNotification()!!),
          isSilentMode,
          isScreenLocked)
    }
  }

  fun getChatNotification(): ChatNotificationListener? {
    return notifier
  }

  /**
   * Run the given block once the given module is ready, starting, resuming or reconnecting the
   * SDK when needed.
   */
  fun <T : Module> whenModuleReady(
      privatorModule: KClass<T>,
      privatorSdk: ClientSdk,
      block: () -> Unit
  ) {
    // Reacts only to events for modules of the requested class. Ready runs the block on the main
    // handler, error triggers a retry, and disconnect does neither; each of these then unregisters
    // the observer, while status changes are ignored.
    moduleListener =
        object : ModuleObserver {
          override fun onReady(module: Module) {
            if (privatorModule.java.isInstance(module)) {
              runOnMainHandler { block() }
              privatorSdk.unregisterListener(this)
            }
          }

          override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {
  }

          override fun onError(module: Module, throwable: Throwable) {
            if (privatorModule.java.isInstance(module)) {
              BroadcastSender.retry(ContextRetainer.context)
              privatorSdk.unregisterListener(this)
            }
          }

          override fun onDisconnected(module: Module) {
            if (privatorModule.java.isInstance(module)) {
              privatorSdk.unregisterListener(this)
            }
          }
        }
    // With no SDK name stored, only a retry is sent: the block is not run and no observer is
    // registered.
    if (ContextTokens.sdkName(ContextRetainer.context) == null) {
      BroadcastSender.retry(ContextRetainer.context)
    } else if (privatorSdk.getState() == SdkState.RUNNING) {
      // A running SDK runs the block at once without registering the observer, although
      // moduleListener is still overwritten.
      runOnMainHandler { block() }
    } else {
      // Registered before resuming or connecting, so a ready event caused by those actions reaches
      // the observer.
      privatorSdk.registerListener(moduleListener!!)
      when (privatorSdk.getState()) {
        SdkState.UNINITIALIZED -> BroadcastSender.retry(ContextRetainer.context)
        SdkState.PAUSED -> privatorSdk.resumeInternal()
        else -> {
          // In any other state, a disconnected chat or call module is reconnected with the session
          // user id. If there is no session, `?: return` leaves the function with the observer
          // still registered.
          if (privatorModule == ChatModule::class &&
              privatorSdk.getChatModuleImpl()?.status == ModuleStatus.DISCONNECTED) {
            privatorSdk.getChatModuleImpl()!!.connect(privatorSdk.session?.userId ?: return)
            // Returning here skips the call-module check that follows.
            return
          }
          if (privatorModule == CallScreen::class &&
              privatorSdk.callModule?.status == ModuleStatus.DISCONNECTED) {
            privatorSdk.callModule!!.connect(privatorSdk.session?.userId ?: return)
          }
        }
      }
    }
  }

  /**
   * Show a call notification for the given call.
   *
   * @param applicationContext the [Context].
   * @param myAlias the alias of the current user.
   * @param call the [Call2].
   */
  fun showCallNotification(
      applicationContext: Context,
      myAlias: String,
      call: Call2
  ) {
    // Calls without options produce no notification at all.
    if (call.options == null) {
      return
    }
    // findParticipants must return non-null; its user ids become the launcher's receivers.
    val receivers =
        ArrayList(call.participants.findParticipants(myAlias)!!.map { it.userId })
    val launcherIntent =
        when (call.options!!.callType) {
          CallTypeEnum.AUDIO_ONLY -> LauncherIntent.audioCall(applicationContext)
          CallTypeEnum.AUDIO_UPGRADABLE ->
              LauncherIntent.audioUpgradableCall(applicationContext)
          else -> LauncherIntent.audioVideoCall(applicationContext)
        }.build(receivers).intent
    // Ids of all participants, used both for the user lookup and as its key.
    val participants = call.participants.getAllParticipants()!!.map { it.userId }
    showCallWithNotification(applicationContext, myAlias, call, launcherIntent, participants)
  }

  /**
   * Show chat notification.
   *
   * @param applicationContext the [Context].
   * @param incomingChatMessage the [IncomingChatMessage].
   */
  fun showChatNotification(applicationContext: Context, incomingChatMessage: IncomingChatMessage) {
    // The launcher is built on the main handler, the lookup runs on the scope, and the listener is
    // called back on the main handler.
    runOnMainHandler {
      val launcher =
          LauncherIntent.chatCall(applicationContext)
              .build(incomingChatMessage.author)
              .privatorIntent
      scope.launch {
        // Keyed by participantsAlias; unlike the call path, no earlier pending request is
        // cancelled first.
        val users =
            UserContactManager.fetchUsersDetails(
                "chatNotification${incomingChatMessage.participantsAlias}",
                incomingChatMessage.participantsAlias,
                2500L)
        val usersArray = arrayOfNulls<UserDetails>(users.count())
        users.forEachIndexed { index, user -> usersArray[index] = user }
        launcher.putExtra("USERS_DETAILS", usersArray)
        runOnMainHandler {
          showChatNotifications(applicationContext, launcher, incomingChatMessage, users)
        }
      }
    }
  }

  /**
   * Passing null silences call and in-call notifications; showCallNotification then fails when it
   * builds CallNotificationData.
   */
  fun setCallListener(callListener: CallNotificationListener?) {
    CallNotifier.callListener = callListener
  }

  fun setNotifier(listener: ChatNotificationListener?) {
    this.notifier = listener
  }

  /**
   * Set the [FileNotificationHandler] handler.
   *
   * @param fileNotification the [FileNotificationHandler] handler.
   */
  internal fun setFileListener(fileNotification: FileNotificationHandler?) {
    fileListener = fileNotification
  }

  fun setScreenShareListener(screenShareNotificationListener: ScreenShareListener?) {
    screenShareListener = screenShareNotificationListener
  }

  /**
   * Set the [ChatListener].
   *
   * @param callListener the [ChatListener].
   */
  fun setChatListener(callListener: ChatListener?) {
    chatListener = callListener
  }

  /**
   * Show a file notification.
   *
   * @param applicationContext the [Context].
   * @param fileInfo the [FileInfo] object.
   * @param data the extra [Bundle] data.
   * @param title the title of the notification.
   * @param contentText the notification text.
   */
  fun showFileNotification(
      applicationContext: Context,
      fileInfo: FileInfo,
      data: Bundle?,
      title: String?,
      contentText: String
  ) {
    var isSilentMode =
        BroadcastSender.audioManager().ringerMode == AudioManager.RINGER_MODE_SILENT ||
            BroadcastSender.isSilentMode(applicationContext)
    val keyguardManager =
        applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val isScreenLocked = keyguardManager.isKeyguardLocked
    // The same listener is also handed to the FileDownloadNotifier it receives; with a null
    // listener nothing is built.
    fileListener?.handleFile(
        file =
            FileDownloadNotifier(
                fileInfo = fileInfo,
                extras = data,
                title = title,
                contentText = contentText,
                fileSharingNotificationListener = fileListener!!),
        isSilentMode,
        isScreenLocked)
  }

  internal fun notifyInCall(call: CallModel, callInfo: CallInfo, title: String?, useTimer: Boolean, showSwitch: Boolean) {
    val extra = Bundle()
    // The extras carry only the "useTimer" flag; showSwitch becomes isScreenSharingOngoing.
    extra.putBoolean("useTimer", useTimer)
    val notification =
        ScreenSharingNotification(title = title, extras = extra, isScreenSharingOngoing = showSwitch)
    // The listener gets the notification before show() is called, and show() runs even when no
    // call listener is set.
    callListener?.notifyCallInfo(callInfo, CallNotificationType.IN_CALL, notification)
    notification.show()
  }

  /**
   * Show a screen share notification.
   *
   * @param applicationContext the [Context].
   * @param screnShareInfo the [ScreenShareInfo] object.
   * @param data the [Bundle] data.
   * @param title the title of the notification.
   * @param contentText the notification text.
   */
  fun showScreenShareNotification(
      applicationContext: Context,
      screnShareInfo: ScreenShareInfo,
      data: Bundle?,
      title: String?,
      contentText: String
  ) {
    var isSilentMode =
        BroadcastSender.audioManager().ringerMode == AudioManager.RINGER_MODE_SILENT ||
            BroadcastSender.isSilentMode(applicationContext)
    val keyguardManager =
        applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val isScreenLocked = keyguardManager.isKeyguardLocked
    // Mirrors the file path: the listener receives a config that holds a reference back to itself,
    // plus the silent and locked flags.
    screenShareListener?.onScreenShare(
        screenShare =
            ScreenShareNotificationConfig(
                screenShareInfo = screnShareInfo,
                extras = data,
                title = title,
                contentText = contentText,
                screenSharingNotificationListener = screenShareListener!!),
        isSilentMode,
        isScreenLocked)
  }
}
