package app.bridge

/**
 * Marks a type that names itself as its type argument, as [app.files.FileTransferListener] does.
 */
interface SelfTyped<T : SelfTyped<T>>
