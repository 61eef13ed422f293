package app.filetransfer

/**
 * Same shape as Download. Equal only when info and state both match.
 */
internal data class Upload(override val info: FileInfo,
                           override val state: Transfer.TransferState) : Transfer
