/*
 * Pairs a downloaded file's info with its current transfer state.
 */
package app.filetransfer

/**
 * Equal only when both info and state match.
 */
data class DownloadTransfer(override val info: FileInfo,
                            override val state: Transfer.TransferState) : Transfer
