/*
 * Holds one process-wide instance that owns a call module and an optional chat module, and moves
 * them through a state lifecycle: initialize sets INITIALIZED, openSession sets RUNNING, pause
 * sets PAUSED, resumeInternal returns to RUNNING, and cleanUp and reset tear down. Every module
 * reports to moduleObserver, which forwards events to a proxy-backed observer collection that
 * outside listeners join through registerListener. pushObserver is a temporary listener that
 * replays queued chat payloads or a call alias once the matching module reaches CONNECTED. pause
 * refuses while that work is pending. initialize must run before openSession, or openSession
 * throws.
 */
package sdk.client

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.auth.AuthClient.AuthState
import app.bridge.CallNotifier
import app.call.CallModuleImpl
import app.call.CallScreen
import app.call.device.CallDeviceController
import app.call.device.DeviceTypes
import app.call.device.ErrorClassifier
import handlerutil.runOnMainHandler
import call2.CallType
import app.chat.notification.ChatNotificationStorage
import app.exceptions.ExceptionComponent
import app.exceptions.GlobalExceptionHandler
import app.exceptions.RecoverStrategy
import app.launcher.PrivatorLauncherIntent
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import app.modules.core.ModuleStopException
import app.modules.core.ObservableModuleObserver
import disconnect.ForceDisconnectModule
import app.modules.ui.UiModule
import app.notification.CallNotificationManager
import resources.ResourceStrings
import app.support.ExecutorProvider
import app.user.contacts.DisplayNameResolver
import app.user.contacts.DisplayNameStrategy
import app.user.contacts.UserContactManager
import app.user.contacts.UserDetailsProvider
import app.whiteboard.TelviNixHolder
import app.whiteboard.toTelviNix
import call.CallModel
import call.VisibilityState
import call2.IncomingCall
import chat.ChatModule
import chat.ChatReset
import com.privator.android_sdk.activities.UserDataTreatmentConsentActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.notification.UserDataConsentAgreementCanceledBroadcastReceiver
import com.privator.android_sdk.utils.LifecycleStateObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import notification.NotificationHelper
import observer.ObserverCollection
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * As an ExceptionComponent it registers itself with the GlobalExceptionHandler in
 * initLifecycleObserver and answers canHandle, strategyFor and recover for it.
 */
class PrivatorSDK : SdkCore, ExceptionComponent {

    companion object {
        /**
         * Volatile so a thread that reads the field outside the lock sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: PrivatorSDK? = null

        @JvmStatic
        fun getInstance(): PrivatorSDK {
            // Double-checked locking: the outer check skips the lock once an instance exists. The
            // inner check stops two threads that both saw null from each building one.
            if (INSTANCE == null) {
                synchronized(PrivatorSDK::class.java) {
                    if (INSTANCE == null) INSTANCE = PrivatorSDK()
                }
            }
            // Non-null here because one of the branches above assigned it, and nothing shown sets
            // it back to null.
            return INSTANCE!!
        }

        /** The SDK instance, as [getInstance]. */
        @get:JvmName("instance")
        val instance: PrivatorSDK get() = getInstance()

        /**
         * Behaves exactly like getInstance, so it also creates the instance when none exists.
         */
        @JvmStatic
        fun peekInstance(): PrivatorSDK = getInstance()
    }

    /**
     * Lazy, so ContextRetainer.context is read on first access rather than when the singleton is
     * constructed.
     */
    private val appContext: Context by lazy { ContextRetainer.context }

    /**
     * Assigned only by initCallModule and set back to null by initialize and reset.
     */
    internal var callModule: CallModuleImpl? = null
        private set

    /**
     * Non-null only when toolsConfiguration.enableChatModule was true at the last initialize.
     */
    private var chatModule: ChatModule? = null

    /**
     * A dynamic proxy routes every call on the ObservableModuleObserver interface, including add,
     * remove and each event, to one ObserverCollection built with the default dispatcher from
     * ExecutorProvider.
     */
    private val moduleObservable: ObservableModuleObserver = Proxy.newProxyInstance(
        ObservableModuleObserver::class.java.classLoader,
        arrayOf(ObservableModuleObserver::class.java),
        ObserverCollection<ModuleObserver>(ExecutorProvider.defaultDispatcher)
    ) as ObservableModuleObserver

    /**
     * Modules in creation order. getModules hands out this same list, and initialize and reset
     * clear it.
     */
    private val modules: MutableList<Module> = mutableListOf()

    /**
     * Passed to every module it creates. It forwards each event unchanged and also settles
     * connectCallback for the CallScreen module.
     */
    private var moduleObserver = object : ModuleObserver {
        override fun onReady(module: Module) {
            moduleObservable.onReady(module)
        }

        override fun onError(module: Module, throwable: Throwable) {
            // Only a call-screen failure is reported to the connect callback. Dropping the
            // callback afterwards means one openSession produces at most one message.
            if (module is CallScreen) {
                // If the caller's listener has already been collected, get() returns null and
                // nothing is sent.
                connectCallback?.get()?.onMessage(throwable.message ?: "Failed to connect PrivatorSDK.")
                connectCallback = null
            }
            moduleObservable.onError(module, throwable)
        }

        override fun onDisconnected(module: Module) {
            moduleObservable.onDisconnected(module)
        }

        override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {
            // A successful call connect also drops the callback, so a later error is not reported
            // to the caller.
            if (module is CallScreen && moduleStatus == ModuleStatus.CONNECTED) connectCallback = null
            moduleObservable.onStatusChanged(module, moduleStatus)
        }
    }


    /**
     * Temporary listener added by handleChatNotification. It replays pending work when a module
     * connects, and removes itself on any error, on disconnect, or once no work remains.
     */
    private val pushObserver = object : ModuleObserver {
        override fun onReady(module: Module) {
            // A chat module that becomes ready with queued payloads flushes them right away,
            // without waiting for a status change.
            if (module is ChatReset && pendingPushIds.isNotEmpty())
                connectChatModules()
            // With no alias and no queued payloads the listener has nothing left to do and
            // detaches itself.
            if (userAlias == null && pendingPushIds.isEmpty())
                unregisterListener(this)
        }

        override fun onError(module: Module, throwable: Throwable) {
            unregisterListener(this)
        }

        override fun onDisconnected(module: Module) {
            unregisterListener(this)
        }

        override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {
            // Only transitions into CONNECTED trigger a replay.
            if (moduleStatus != ModuleStatus.CONNECTED) return
            // Call-screen modules replay the pending call alias, and chat modules replay the
            // queued payloads.
            if (module is CallScreen)
                connectCallModule()
            else if (module is ChatReset)
                connectChatModules()
        }

        private fun connectCallModule() {
            // No alias means there is no pending call to connect.
            val alias = userAlias ?: return
            // The first lambda handles success and the second handles failure. Both clear
            // userAlias so hasPendingWork can become false and pause can proceed.
            callModule?.connect(alias, {
                userAlias = null
                configuration?.logger?.info(8192, logTag, "Call notification handled successfully.")
            })
            {
                userAlias = null
                configuration?.logger?.info(8192, logTag, "Unable to handle call push notification payload.")
                // On failure in the background, pause is posted to the main handler so the SDK
                // does not stay running for nothing.
                if (!LifecycleStateObserver.isInForeground()) runOnMainHandler { pause() }
            }
        }

        // Counts completions, whether they succeed or fail, and clears the queue when the count
        // reaches the list size. Example: with 3 payloads, 2 successes and 1 failure bring size to
        // 3, which calls clearPendingPush.
        private fun connectChatModules() {
            // Protects against an empty queue, since a zero-length list would never trigger the
            // completion check.
            if (pendingPushIds.isEmpty()) return
            var size = 0
            pendingPushIds.forEach {
                chatModule?.handleNotification(it, {
                    size++
                    configuration?.logger?.info(8192, logTag, "Chat push notification handled successfully.")
                    // The size is read at each completion, so a payload added during the flush
                    // raises the target.
                    if (size == pendingPushIds.size) clearPendingPush()
                })
                {
                    size++
                    configuration?.logger?.error(8192, logTag, "Unable to handle chat push notification payload.")
                    // A failed payload counts toward completion too, so one failure does not leave
                    // the queue stuck.
                    if (size == pendingPushIds.size) clearPendingPush()
                }
            }
        }
    }

    /**
     * Built once in initLifecycleObserver and reused across initialize calls. Both modules and the
     * SDK register with it.
     */
    private var moduleRegistry: GlobalExceptionHandler? = null
    /**
     * Rebuilt on every initialize and unregistered in cleanUp.
     */
    private var moduleSupervisor: ForceDisconnectModule? = null
    /**
     * Held weakly so the SDK does not keep the caller's listener alive.
     */
    private var connectCallback: WeakReference<MessageListener>? = null
    /**
     * Set by initialize and kept until reset.
     */
    var configuration: SdkConfiguration? = null
        private set
    /**
     * Set by openSession and cleared by cleanUp and reset.
     */
    override var session: Session? = null
        private set
    private var connectionMonitor: UserDetailsProvider? = null
    private val logTag = "PRIVATOR_SDK"
    /**
     * Changed only through setState.
     */
    private var state: SdkState = SdkState.UNINITIALIZED
    private var sessionInfo: DisplayNameStrategy? = null
    private val json: Json by lazy { Json(Json.Default) { ignoreUnknownKeys = true } }

    /**
     * Optional observation of the user data consent agreement. */
    private var observationJob: Job? = null
        set(value) {
            // Cancels the previous job before storing the new one. Assigning null stops
            // observation, and reassigning never leaves two collectors running.
            field?.cancel()
            field = value
        }

    val sessionStore: DisplayNameResolver by lazy { DisplayNameResolver() }

    /**
     * A non-empty value counts as pending call work. pushObserver clears it after the connect
     * attempt, and cleanUp clears it too.
     */
    private var userAlias: String? = null
    /**
     * Raw payload strings passed to handleChatNotification while the chat module was not yet
     * connected.
     */
    private var pendingPushIds: MutableList<String> = ArrayList()

    /**
     * True while payloads are queued or the alias is non-empty. pause returns early while this
     * holds.
     */
    private val hasPendingWork: Boolean
        get() = pendingPushIds.isNotEmpty() || (userAlias?.isNotEmpty() == true)

    /** Tracks whether foreground services are currently active */
    private var foregroundActive: Boolean = false

    /** True once the foreground services have been requested */
    private var resumeRequested: Boolean = false

    /**
     * An earlier configuration whose appId, deployment name or region name differs leads to reset,
     * which also disconnects. Otherwise it leads to release. On the very first call release
     * returns at once because state is UNINITIALIZED.
     */
    override fun initialize(privatorSDKConfiguration: SdkConfiguration) {
        this.configuration?.let { oldConfig ->
            val keyChanged = oldConfig.appId != privatorSDKConfiguration.appId
            // Deployment and region are compared by name only.
            val deploymentChanged = oldConfig.deployment.name != privatorSDKConfiguration.deployment.name
            val regionChanged = oldConfig.region.name != privatorSDKConfiguration.region.name
            if (keyChanged || deploymentChanged || regionChanged) reset() else release()
        } ?: release()

        this.configuration = privatorSDKConfiguration
        TelviNixHolder.setConfig(privatorSDKConfiguration.toTelviNix())

        Log.v(logTag, "Configured ${IntegrationInfo}")
        // Runs before the modules are created so that moduleRegistry exists when initCallModule
        // and initChatModule register them.
        initLifecycleObserver()
        // Clearing these lets the null guards in the init functions rebuild fresh modules.
        modules.clear()
        callModule = null
        chatModule = null

        initCallModule()
        // The non-null assertion holds because configuration was assigned just above.
        if (configuration!!.toolsConfiguration.enableChatModule) {
            initChatModule()
        }
        // Made once both modules exist, so a force disconnect reaches the chat module too.
        moduleSupervisor = ForceDisconnectModule(appContext, listOfNotNull(callModule, chatModule)).also { it.register() }
        // The state is INITIALIZED even when reset had dropped it to UNINITIALIZED.
        setState(SdkState.INITIALIZED)
    }

    /**
     * The single place state changes. Setting the state it already has does nothing.
     */
    private fun setState(newState: SdkState) {
        if (state == newState) return
        state = newState
    }

    private fun initLifecycleObserver() {
        // Only an Application context sets up the handler. Otherwise moduleRegistry keeps its old
        // value, or stays null, and modules are not registered with it.
        val application = appContext as? Application ?: return
        // Reuses an existing handler and starts it again, since cleanUp stops it.
        moduleRegistry = (moduleRegistry ?: GlobalExceptionHandler(application)).also {
            it.start()
            it.register(this)
        }
    }

    /**
     * Ignores the strategy and the throwable and releases, which cleans up without disconnecting
     * the user.
     */
    override fun recover(recoverStrategy: RecoverStrategy, throwable: Throwable) {
        release()
    }

    /**
     * Always returns NO_OPERATION.
     */
    override fun strategyFor(throwable: Throwable): RecoverStrategy = RecoverStrategy.NO_OPERATION

    /**
     * Handled only when the throwable is recoverable and is neither an auth failure nor a
     * no-connection error.
     */
    override fun canHandle(throwable: Throwable): Boolean =
        ErrorClassifier.isRecoverable(throwable) &&
        !ErrorClassifier.isAuthFailure(throwable) &&
        !ErrorClassifier.isNoConnection(throwable)

    private fun initCallModule() {
        // The guard keeps a second module from being created while one exists.
        if (callModule != null) return
        callModule = CallModuleImpl(appContext, moduleObserver).also { module ->
            moduleRegistry?.register(module)
            modules.add(module)
        }
    }

    private fun initChatModule() {
        // Same guard for the chat module.
        if (chatModule != null) return
        chatModule = ChatModule(appContext, moduleObserver).also { module ->
            modules.add(module)
            moduleRegistry?.register(module)
        }
    }

    /** Sets up an observer to forward user consent requirements to the UI layer. */
    private fun observeUserDataConsent() {
        // Cancels any earlier collector first and clears the call notifications.
        observationJob = null
        CallNotificationManager.clearNotifications()
        // Listen to user consent changes from call module
        observationJob = callModule?.callClient?.settings?.state?.filter { it != AuthState.Authenticated }
            ?.filterIsInstance<AuthState.Authenticating.RequiringTerms>()?.onEach { state ->
                if (state.requiredTerms.isEmpty()) return@onEach
                val requiresAlias = userAlias?.isNotEmpty() == true
                val isPushNotificationOpen = pendingPushIds.isNotEmpty()
                val timeoutMillis: Long?
                val title: String
                // Title and timeout depend on pending work. Alias plus payloads gives the consent
                // title and no timeout. Alias only gives the incoming-call title and a 1 minute
                // (60000 ms) timeout. Payloads only gives the incoming-message title. Neither
                // gives the consent title.
                when {
                    requiresAlias && isPushNotificationOpen -> {
                        title = appContext.getString(ResourceStrings.consentAgreementNotificationTitle)
                        timeoutMillis = null
                    }

                    requiresAlias -> {
                        title = appContext.getString(ResourceStrings.notificationTitleIncomingCall)
                        timeoutMillis = TimeUnit.MINUTES.toMillis(1)
                    }

                    isPushNotificationOpen -> {
                        title = appContext.getString(ResourceStrings.notificationTitleIncomingMessage)
                        timeoutMillis = null
                    }

                    else -> {
                        title = appContext.getString(ResourceStrings.consentAgreementNotificationTitle)
                        timeoutMillis = null
                    }
                }

                // Only the first required term fills the screen. NEW_TASK is needed because the
                // activity is started from the application context.
                val activityIntent = Intent(appContext, UserDataTreatmentConsentActivity::class.java).apply {
                    putExtra("USER_DATA_TREATMENT_CONSENT_TITLE", state.requiredTerms.first().titleFieldText)
                    putExtra("USER_DATA_TREATMENT_CONSENT_MESSAGE", state.requiredTerms.first().bodyFieldText)
                    putExtra("USER_DATA_TREATMENT_CONSENT_ACCEPT_TEXT", state.requiredTerms.first().agreeButtonText)
                    putExtra("USER_DATA_TREATMENT_CONSENT_DECLINE_TEXT", state.requiredTerms.first().disagreeButtonText)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // In the foreground the consent screen opens directly. In the background a
                // notification carries the intent instead.
                if (LifecycleStateObserver.isInForeground()) appContext.startActivity(activityIntent)
                else {
                    val message = ContextRetainer.context.getString(ResourceStrings.consentAgreementNotificationMessage)
                    // An explicit receiver class plus the app's package keeps the cancel broadcast
                    // inside this app.
                    val cancelIntent = Intent(appContext, UserDataConsentAgreementCanceledBroadcastReceiver::class.java).apply {
                        action = "USER_DATA_CONSENT_AGREEMENT_ACTION_CANCELED"
                        `package` = appContext.packageName
                    }

                    // On Google Glass the activity intent is passed a second time in the fifth
                    // argument, and elsewhere that argument is null.
                    CallNotificationManager.showNotification(
                        title,
                        message,
                        activityIntent,
                        cancelIntent,
                        if (DeviceTypes.isGoogleGlass) activityIntent else null,
                        timeoutMillis,
                    )
                }
            }?.launchIn(MainScope())
    }

    /**
     * Handles a chat push notification [payload] (`{event, event_version, data}`): it becomes a chat
     * notification once the chat module is connected, at once when it already is.
     */
    fun handleChatNotification(payload: String) {
        // Without a chat module the payload is dropped.
        val chat = chatModule ?: return
        // An already connected module handles the payload at once with no-op callbacks, and
        // nothing is queued.
        if (chat.status == ModuleStatus.CONNECTED) return chat.handleNotification(payload, {}, {})
        pendingPushIds.add(payload)
        // registerListener removes before adding, so repeated payloads keep a single pushObserver.
        registerListener(pushObserver)
    }

    /** Clears pending chat push notifications and pauses the SDK when in background. */
    private fun clearPendingPush() {
        pendingPushIds.clear()
        // pause runs only in the background, and pause itself may still refuse.
        if (!LifecycleStateObserver.isInForeground()) pause()
    }

    /**
     * Closes the Privator SDK and sets it in a paused state
     */
    @SuppressLint("NewApi")
    fun pause() {
        // Refuses while pushes or an alias are pending, when not RUNNING, or while a call has not
        // ended. A missing call module passes the last check.
        if (hasPendingWork) return
        if (state != SdkState.RUNNING) return
        if (callModule?.hasCallEnded() == false) return

        // resumeRequested stays true, so resumeInternal can restart foreground services later.
        if (resumeRequested) stopForeground()

        callModule?.pause()
        chatModule?.pause()

        CallNotificationManager.clearNotifications()
        setState(SdkState.PAUSED)
    }

    override fun reset() {
        // A full disconnecting cleanup, then dropping modules, configuration and session.
        // openSession throws until initialize runs again.
        cleanUp(true)
        modules.clear()
        configuration = null
        session = null
        callModule = null
        chatModule = null
        setState(SdkState.UNINITIALIZED)
    }

    @SuppressLint("NewApi")
    fun resumeInternal() {
        // Returns unless PAUSED or pending work exists. When not paused but work is pending, only
        // consent observation restarts.
        if (state != SdkState.PAUSED && !(pendingPushIds.isNotEmpty() || userAlias.isNullOrEmpty().not())) return
        if (state == SdkState.PAUSED) {
            // Foreground services restart only if they had been requested before the pause.
            if (resumeRequested) startForeground()
            callModule?.resume()
            chatModule?.resume()
            setState(SdkState.RUNNING)
        }
        observeUserDataConsent()
    }

    fun foregroundCall() {
        // Waits for the call screen to be ready, then brings the current call forward. With no
        // current call nothing happens.
        CallNotifier.whenModuleReady(CallScreen::class, this) {
            callModule?.let { module ->
                val call = module.getCurrentCall() ?: return@let
                module.moveToForeground(call, VisibilityState.FOREGROUND)
            }
        }
    }

    internal fun showCall(context: Context, call: CallModel, trackingEvent: Boolean, extras: Bundle?) {
        // An existing call activity is reused. With trackingEvent set, an incoming call is also
        // answered.
        if (PrivatorCallActivity.getActivity() != null) {
            callModule?.moveToForeground(call, VisibilityState.FOREGROUND)
            if (trackingEvent) (call.ongoingCall as? IncomingCall)?.answer()
            return
        }

        CallNotifier.whenModuleReady(CallScreen::class, this) {
            // createCallActivityIntent returns null or an empty Intent() when data is missing. The
            // filterEquals check skips the empty one, so only a built intent is started.
            createCallActivityIntent(context, trackingEvent, extras)
                ?.takeIf { !it.filterEquals(Intent()) }
                ?.let { appContext.startActivity(it) }
        }
    }

    fun createCallActivityIntent(context: Context, answerAutomatically: Boolean, extras: Bundle?): Intent? {
        // Returns null without a current call, and an empty Intent when receivers or the session
        // user id are missing.
        val currentCall = callModule?.getCurrentCall() ?: return null
        val userAliases = currentCall.callInfo.receivers ?: return Intent()
        val initiatorUserAlias = currentCall.callInfo.caller
        val userId = session?.userId ?: return Intent()
        // Receivers minus every occurrence of the caller, plus the own user id. Example: receivers
        // [a, b], caller a, userId c gives [b, c].
        val users = ArrayList(userAliases.minus(initiatorUserAlias).plus(userId))

        // AUDIO_ONLY and AUDIO_UPGRADABLE get their own launchers, and every other type gets
        // audio-video.
        val intent = when (currentCall.callInfo.callType) {
            CallType.AUDIO_ONLY -> PrivatorLauncherIntent.audioCall(context)
            CallType.AUDIO_UPGRADABLE -> PrivatorLauncherIntent.audioUpgradableCall(context)
            else -> PrivatorLauncherIntent.audioVideoCall(context)
        }.build(users).intent

        // Caller extras go in first, so the two keys below overwrite any same-named extras.
        extras?.let { intent.putExtras(it) }

        intent.putExtra("INITIATOR_USER_ALIAS_KEY", initiatorUserAlias)
        intent.putExtra("AUTOANSWER", answerAutomatically)

        return intent
    }

    /**
     * Disconnects and cleans up the SDK without resetting it.
     */
    override fun disconnectAndCleanUp() {
        // Keeps configuration and modules, and the state ends as INITIALIZED.
        cleanUp(true)
    }

    override val httpClient: CallScreen?
        get() = callModule

    override val chatClient: DisplayNameStrategy?
        get() = sessionInfo

    override val videoClient: UserDetailsProvider?
        get() = connectionMonitor

    override fun openSession(session: Session, callback: MessageListener?) {
        // precondition
        if (state == SdkState.UNINITIALIZED) throw ModuleStopException(
            "configure(privatorSDKClientConfiguration,privatorSDKClientNotificationConfiguration) api must be called before connecting the PrivatorSDKClient!"
        )

        // precondition
        if (session.userId.isBlank()) {
            // A blank user id is only logged. The assertion holds because any state other than
            // UNINITIALIZED means initialize set configuration.
            configuration!!.logger?.error(8192, logTag, "Client UserAlias is blank!")
            return  // do nothing
        }

        // clean up on user change
        if (this.session?.userId != null && this.session!!.userId != session.userId) disconnectAndCleanUp()

        // set the current session
        this.session = session

        // Already RUNNING returns after the session has already been replaced.
        when (state) {
            SdkState.RUNNING -> {
                configuration!!.logger?.warn(8192, logTag, "Client already $this, no need to connect.")
                return
            }
            // resume if paused
            SdkState.PAUSED -> resumeInternal()
            else -> configuration!!.logger?.debug(8192, logTag, "Client is $state when was requested a connect")
        }

        // Clears helper notifications before binding the device and connecting.
        NotificationHelper.cancelAll()

        // bind user
        CallDeviceController.bind(appContext, session.userId)
        LifecycleStateObserver.startObserving()

        // setup connect callback
        connectCallback = WeakReference(callback)

        // connect
        callModule!!.connect(session.userId)
        chatModule?.connect(session.userId)

        observeUserDataConsent()
        // Requests foreground services and records resumeRequested for later pause and resume
        // cycles.
        startForeground()

        setState(SdkState.RUNNING)
    }

    override fun release() {
        // Cleans up without disconnecting, so the device binding and stored chat notifications
        // survive.
        cleanUp(false)
    }

    /**
     * Clean up from configuration cycle.
     */
    override fun cleanUp(disconnect: Boolean) {
        // Does nothing before initialize, and a second call after reset also returns here.
        if (state == SdkState.UNINITIALIZED) {
            return
        }
        foregroundActive = false
        resumeRequested = false
        observationJob = null

        // unbind user device
        if (disconnect) {
            CallDeviceController.unbind(appContext)
            chatModule?.chatClient?.disconnect()
            ChatNotificationStorage.clearAll(appContext)
        }
        // release and remove modules
        chatModule?.let {
            it.disconnect()
            moduleRegistry?.unregister(it)
        }
        callModule?.let {
            it.endAllCalls()
            moduleRegistry?.unregister(it)
        }

        // clear notifications
        CallNotificationManager.clearNotifications()
        UserContactManager.clearCache()
        UserContactManager.clearUserDetailsCache()
        // initialize builds a new supervisor, so the old one only needs unregistering.
        moduleSupervisor?.unregister()

        // The SDK detaches and stops the handler, and initLifecycleObserver starts it again.
        moduleRegistry?.unregister(this)
        moduleRegistry?.stop()

        // clear notifications
        (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        NotificationHelper.cancelAll()
        // clear current session
        session = null
        pendingPushIds.clear()
        userAlias = null
        // Always ends INITIALIZED, whatever the earlier state was.
        setState(SdkState.INITIALIZED)
    }

    /**
     * Returns the live list, not a copy.
     */
    override fun getModules() = modules

    /**
     * Exposes the chat module through the ChatReset type, and getChatModuleImpl gives the concrete
     * type.
     */
    override fun getChatModule(): ChatReset? {
        return chatModule
    }

    internal fun getChatModuleImpl(): ChatModule? {
        return chatModule
    }

    /**
     * Attach given call to running call.
     */
    internal fun attachCall(call: CallModel) {
        // Captured before waiting for the module, so it reflects the state at the time of the
        // request.
        val shouldCloseApp = state == SdkState.PAUSED || !LifecycleStateObserver.isInForeground()
        // A call without an ongoing call is ignored.
        val ongoingCall = call.ongoingCall ?: return

        CallNotifier.whenModuleReady(CallScreen::class, this) {
            // Pauses after ending only if the SDK was paused or in the background when attachCall
            // was made.
            ongoingCall.end { if (shouldCloseApp) pause() }
            callModule?.currentCall = call
            PrivatorCallActivity.getActivity()?.refreshCall()
        }
    }

    fun getState(): SdkState {
        return state
    }

    fun resetCallActivity() {
        // Waits for the UI module rather than the call screen before resetting the activity.
        CallNotifier.whenModuleReady(UiModule::class, this) { PrivatorCallActivity.getActivity()?.resetCallState() }
    }

    override fun registerListener(privatorModuleObserver: ModuleObserver) {
        // Removing before adding keeps each observer in the collection once, however often it is
        // registered.
        moduleObservable.remove(privatorModuleObserver)
        moduleObservable.add(privatorModuleObserver)
    }

    override fun unregisterListener(privatorModuleObserver: ModuleObserver) {
        moduleObservable.remove(privatorModuleObserver)
    }

    @SuppressLint("NewApi")
    override fun startForeground() {
        // Records the request even when already active, and the foregroundActive check makes
        // repeated calls harmless.
        resumeRequested = true
        if (foregroundActive) return
        callModule?.startForegroundServices()
        chatModule?.startCallMonitoring()
        foregroundActive = true
    }

    @SuppressLint("NewApi")
    override fun stopForeground() {
        // Leaves resumeRequested unchanged, which lets resumeInternal restart the services.
        callModule?.stopForegroundServices()
        chatModule?.stopCallMonitoring()
        foregroundActive = false
    }
}
