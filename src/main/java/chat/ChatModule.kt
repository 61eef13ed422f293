/*
 * Runs the chat side of the SDK. It owns a SyncClient built from the SDK configuration and turns
 * the client's connection states into module status updates. It fans chat and chat-UI events out
 * to observers through dynamic proxies backed by ObserverCollection on the main executor. connect
 * builds a ChatClientSessionController from the call module's client and starts it, while pause,
 * resume and disconnect drive that session. Any handled error closes the open chat screen, stops
 * the session and client, calls fail and clears every observer; once status is FAILED, resume,
 * pause and state callbacks do nothing.
 */
package chat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.bridge.CallNotifier
import app.bridge.EventBridge
import app.call.CallModuleImpl
import app.call.device.ErrorClassifier
import app.chat.notification.ChatNotificationManager
import app.chat.session.ChatClientSessionController
import app.chat2.ChatSettings as Chat
import app.exceptions.RecoverStrategy
import app.modules.core.BaseModule
import app.modules.core.ModuleAccessException
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import app.modules.core.UserInactiveException
import app.support.ExecutorProvider
import chat.auth.ChatCredentialsProvider
import chat.client.ChannelListener
import chat.client.ConnectionListener
import chat.client.ConnectionState
import chat.client.MessageListener
import chat.client.SyncClient
import chat2.IncomingChatMessage
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.Date
import observer.ObserverCollection
import sdk.client.PrivatorSDK
import sdk.client.SessionController

/**
 * Implements ChatReset so that clearAll can empty both observer collections through
 * ChatReset.Helper.
 */
internal class ChatModule(context: Context,
                 privatorModuleObserver: ModuleObserver) : BaseModule(context, privatorModuleObserver), ChatReset {

    /**
     * The SDK instance must already exist when this module is constructed, since both this cast
     * and configuration!! in chatClient throw otherwise.
     */
    private val callModule = PrivatorSDK.peekInstance() as PrivatorSDK
    /**
     * Null until connect builds a session; handleError stops it but leaves it set.
     */
    private var callSession: SessionController? = null
    override var status: ModuleStatus = ModuleStatus.DISCONNECTED
    /**
     * Attached to chatClient inside its apply block, so it receives every state change the client
     * reports from creation on.
     */
    private val statusListener = object : ConnectionListener {

        private var connectedOnce = false

        override fun onOpen() {}

        override fun onHeartbeat(date: Date) {}

        override fun onStateChange(status: ConnectionState) {
            // Once the module has failed, later client states cannot change the status.
            if (this@ChatModule.status == ModuleStatus.FAILED)
                return
            // Maps the chat client connection state to the module status
            when (status) {
                // First: the ActiveState companion equals every ActiveState, so it would match the branches below.
                ConnectionState.ActiveState -> updateStatus(ModuleStatus.DISCONNECTED)
                ConnectionState.ActiveState.ConnectedState -> return
                ConnectionState.ActiveState.ConnectingState -> {
                    handleError(UserInactiveException("User inactive!"))
                    return
                }
                ConnectionState.StoppedState -> {
                    connectedOnce = true
                    updateStatus(ModuleStatus.CONNECTED)
                }
                ConnectionState.ActiveState.ReconnectingState -> {
                    handleError(ModuleAccessException("Invalid credentials!"))
                    return
                }
                // Two updates in a row, so observers see READY before CONNECTING.
                ConnectionState.ClosedState -> {
                    updateStatus(ModuleStatus.READY)
                    updateStatus(ModuleStatus.CONNECTING)
                }
                ConnectionState.IdleState -> updateStatus(ModuleStatus.READY)
                else -> updateStatus(ModuleStatus.DISCONNECTED)
            }
        }
    }

    internal val chatClient : SyncClient = SyncClient.create(callModule.configuration!!).apply { addListener(statusListener) }
    /**
     * Every call on this proxy, both ChatObserver events and ObserverApi add, contains and clear,
     * goes to the ObserverCollection invocation handler created with the main executor.
     */
    private val chatObservable = Proxy.newProxyInstance(
            ChatObservable::class.java.classLoader,
            arrayOf(ChatObservable::class.java),
            ObserverCollection<ChatObserver>(ExecutorProvider.mainExecutor())) as ChatObservable
    private val chatUIObservable = Proxy.newProxyInstance(
            ChatUIObservable::class.java.classLoader,
            arrayOf(ChatUIObservable::class.java),
            ObserverCollection<ChatUIObserver>(ExecutorProvider.mainExecutor())) as ChatUIObservable

    /**
     * Attached only between startCallMonitoring and stopCallMonitoring; each message is stored as
     * a notification and shown before the debug log line.
     */
    private val incomingListener = object: MessageListener {
        override fun onMessage(incomingChatMessage: IncomingChatMessage) {
            ChatNotificationManager.insertNotification(context, incomingChatMessage)
            CallNotifier.showChatNotification(context, incomingChatMessage)
            callModule.configuration?.logger?.debug(8192,"Chat Module","on incoming chat message...")
        }

    }

    /**
     * Registers a bridge observer at construction, so chat events also reach an EventBridge
     * handler under the CHAT_EVENT_ACTION action string.
     */
    init {
        registerObserver(Proxy.newProxyInstance(
                ChatObserver::class.java.classLoader,
                arrayOf(ChatObserver::class.java),
                EventBridge.EventHandler(context, "com.privator.android_sdk.CHAT_EVENT_ACTION")) as ChatObserver)
    }

    fun clearAll() {
        ChatReset.Helper.clearAll(this)
    }

    /**
     * The activity is passed as a WeakReference, so observers holding it do not keep it from being
     * collected.
     */
    fun showChat(chat: Chat, activity: AppCompatActivity) {
        chatUIObservable.showChat(chat, WeakReference(activity))
    }

    fun resume() {
        if (status == ModuleStatus.FAILED)
            return
        callSession?.start()
    }

    fun startCallMonitoring() {
        chatClient.addMessageListener(incomingListener)
    }

    fun pause() {
        if (status == ModuleStatus.FAILED)
            return
        callSession?.stop()
    }

    fun stopCallMonitoring() {
        chatClient.removeMessageListener(incomingListener)
    }

    override fun clearUI() {
        chatUIObservable.clear()
    }

    override fun clearChat() { chatObservable.clear() }

    /**
     * Steps: the open chat screen is finished with the error's message, or "Call error" when it
     * has none. Then the session and client are stopped, fail is called, and both observer
     * collections are cleared last.
     */
    override fun handleError(error: Throwable) {
        finishOpenChat?.invoke(ModuleException(error.message ?: "Call error"))
        callSession?.stop()
        chatClient.disconnect()
        fail(error)
        clearAll()
    }

    /**
     * Every strategy leads to the same full shutdown as handleError; strategyFor here always
     * returns NO_OPERATION anyway.
     */
    override fun recover(recoverStrategy: RecoverStrategy, throwable: Throwable) {
        handleError(throwable)
    }

    /**
     * contains answers through a callback, and the observer is added only when absent, so
     * registering the same observer twice keeps one entry.
     */
    fun registerObserver(observer: ChatObserver) {
        chatObservable.contains(observer) { if (!it) chatObservable.add(observer) }
    }

    override fun strategyFor(throwable: Throwable): RecoverStrategy = RecoverStrategy.NO_OPERATION

    /**
     * Switching users: if the client holds a different id, the client and the old session are
     * stopped first. For example, a client on "a" is disconnected by connect("b"), while
     * connect("a") or a client with no id is left as is.
     */
    fun connect(userId: String) {
        if (chatClient.id != null && chatClient.id != userId) {
            chatClient.disconnect()
            callSession?.stop()
        }
        // Credentials come from the call module's callClient; if the HTTP client is not a
        // CallModuleImpl or has no callClient, the whole module goes through handleError.
        val c = (PrivatorSDK.peekInstance().httpClient as? CallModuleImpl)?.callClient
        if (c == null) {
            handleError(Throwable("Call module not initialized"))
            return
        }
        // A new session controller is created on every successful call and started at once.
        callSession = ChatClientSessionController(userId, chatClient, ChatCredentialsProvider(c))
        callSession?.start()
    }


    /**
     * finishOpenChat gets null here, so the chat screen closes without a cause, unlike in
     * handleError.
     */
    fun disconnect() {
        finishOpenChat?.invoke(null)
        callSession?.stop()
        // Nulling the session makes resume and pause no-ops until the next connect.
        callSession = null
        chatClient.disconnect()
        updateStatus(ModuleStatus.DISCONNECTED)
    }

    /**
     * Only throwables that ErrorClassifier reports as auth failures are claimed by this module.
     */
    override fun canHandle(throwable: Throwable): Boolean = ErrorClassifier.isAuthFailure(throwable)

    /**
     * errorCallback runs at once when the client state equals ActiveState. Otherwise the
     * ChannelListener below reports the outcome: a channel error runs errorCallback, and a parsed
     * message is stored and shown before successCallback.
     */
    fun handleNotification(payload : String, successCallback: () -> Unit, errorCallback: () -> Unit) {
        val callback = chatClient.state == ConnectionState.ActiveState
        if (callback) {
            callModule.configuration?.logger?.error(8192,"Chat Module","handleNotification error: You must have the PrivatorSDKClient running!")
            errorCallback()
            return
        }
        chatClient.handleNotification(payload, object : ChannelListener {
            override fun onChannel(error: String) {
                callModule.configuration?.logger?.error(8192,"Chat Module","Notification handle payload error: $error")
                errorCallback()
            }

            override fun onChannelMessage(chatMessage: IncomingChatMessage) {
                callModule.configuration?.logger?.debug(8192,"Chat Module","Handling notification payload...")
                callModule.configuration?.logger?.info(8192,"Chat Module","Notification handle payload success: $chatMessage")
                ChatNotificationManager.insertNotification(context, chatMessage)
                CallNotifier.showChatNotification(context, chatMessage)
                successCallback()
            }
        })
    }

    /**
     * A non-null error routes to showChatOnError; null routes to showChatSilently.
     */
    fun showChatWithError(chat: Chat, activity: AppCompatActivity, error: ModuleException?) {
        error?.let {
            chatUIObservable.showChatOnError(chat, WeakReference(activity), error)
        } ?:run {
            chatUIObservable.showChatSilently(chat, WeakReference(activity))
        }
    }

    companion object {
        /**
         * Finishes the open chat screen, with a cause when the module failed; PrivatorChatActivity
         * sets it (its finishWithCause) while it is open.
         */
        internal var finishOpenChat: ((ModuleException?) -> Unit)? = null
    }
}
