package app.files

import app.bridge.SelfTyped

/**
 * Notification Styles
 */
interface FileTransferListener : SelfTyped<FileTransferListener>, NotificationStyle
