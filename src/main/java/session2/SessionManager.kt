package session2

import android.content.Context
import app.filetransfer.FileInfo
import app.filetransfer.UploadTransfer
import kotlinx.coroutines.flow.SharedFlow

interface SessionManager {
    /**
     * A [SharedFlow] exposing the session events.
     */
    val events: SharedFlow<UploadTransfer>

    /**
     * Connect the user.
     *
     * @param userAlias the user alias
     */
    fun connect(userAlias: String)

    /**
     * Disconnect the user.
     */
    fun disconnect()

    /**
     * This returns an UploadTransfer, the same type that events emits.
     */
    fun createSession(context: Context, info: FileInfo): UploadTransfer
}
