/*
 * Bundles the five listeners the SDK uses for call, chat, file sharing, whiteboard and screen
 * sharing notifications. NotificationListenersBuilder.build fills each missing listener with a
 * fresh default instance. It registers the result with the shared CallNotifier before returning
 * it, so building also rewires notification delivery. The file listener is internal and stays out
 * of the public surface.
 */
package sdk.client

import app.bridge.CallNotifier
import app.files.DefaultFileNotificationHandler
import app.files.FileNotificationHandler
import app.screenshare.ScreenShareListener
import app.screenshare.ScreenShareListenerImpl
import call.notification.CallNotificationListener
import call.notification.DefaultCallNotificationListener
import chat.notification.ChatNotificationListener
import chat.notification.DefaultChatNotificationListener
import whiteboard.DefaultWhiteboardNotificationListener
import whiteboard.WhiteboardNotificationListener

/**
 * The constructor is private, so instances come only from NotificationListenersBuilder.
 */
class NotificationListeners private constructor(
    val callNotificationListener: CallNotificationListener,
    val chatNotificationListener: ChatNotificationListener,
    internal val fileSharingNotificationListener: FileNotificationHandler,
    val whiteboardNotificationListener: WhiteboardNotificationListener,
    val screenSharingNotificationListener: ScreenShareListener
) {

    class NotificationListenersBuilder {

        /**
         * A null field makes build use the matching default; for example, a null chat listener
         * yields a DefaultChatNotificationListener.
         */
        private var callNotificationListener: CallNotificationListener? = null
        private var chatNotificationListener: ChatNotificationListener? = null
        private var fileSharingNotificationListener: FileNotificationHandler? = null
        private var whiteboardNotificationListener: WhiteboardNotificationListener? = null
        private var screenSharingNotificationListener: ScreenShareListener? = null

        fun build(): NotificationListeners {
            // Each build creates new default objects, so two builds never share a default listener
            // instance.
            val notificationListeners = NotificationListeners(
                callNotificationListener = callNotificationListener
                    ?: DefaultCallNotificationListener(),
                chatNotificationListener = chatNotificationListener
                    ?: DefaultChatNotificationListener(),
                fileSharingNotificationListener = fileSharingNotificationListener
                    ?: DefaultFileNotificationHandler(),
                whiteboardNotificationListener = whiteboardNotificationListener
                    ?: DefaultWhiteboardNotificationListener(),
                screenSharingNotificationListener = screenSharingNotificationListener
                    ?: ScreenShareListenerImpl()
            )

            // This registers the listeners in the shared CallNotifier, so each build replaces
            // whatever an earlier build registered. The chat listener goes to setNotifier; the
            // slot of setChatListener holds the whiteboard listener.
            CallNotifier.apply {
                setCallListener(notificationListeners.callNotificationListener)
                setNotifier(notificationListeners.chatNotificationListener)
                setFileListener(notificationListeners.fileSharingNotificationListener)
                setChatListener(notificationListeners.whiteboardNotificationListener)
                setScreenShareListener(notificationListeners.screenSharingNotificationListener)
            }
            // The returned object holds the same instances that CallNotifier received.
            return notificationListeners
        }
    }
}
