package app.filetransfer

/**
 * Same shape as DownloadTransfer. Equal only when info and state both match.
 */
data class UploadTransfer(override val info: FileInfo,
                          override val state: Transfer.TransferState) : Transfer
