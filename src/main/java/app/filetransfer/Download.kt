package app.filetransfer

/**
 * Data class, so equality compares both info and state. The same file at another progress is
 * unequal.
 */
internal data class Download(override val info: FileInfo,
                             override val state: Transfer.TransferState) : Transfer
