package com.privator.communication_center.file_share

import androidx.core.content.FileProvider
import com.calmevo.collaboration_suite_utils.ContextRetainer
import java.io.File

/**
 * The [FileProvider] of the file transfers, declared under the authority
 * "<package>.com.privator.communication_center.file_share.provider" (FileStorage,
 * DeleteFileObserver), and the folders the transfers use.
 */
class FileTransferProvider : FileProvider() {

    companion object {

        /**
         * Folder in the app's cache that uploads copy their file into before sending it.
         */
        @JvmStatic
        fun cacheDirPath(): String =
            File(ContextRetainer.context.cacheDir, "file_share").apply { mkdirs() }.path

        /**
         * Name of the folder inside the public Downloads that downloads are saved in: the app's
         * label.
         */
        @JvmStatic
        fun outputDirPath(): String = ContextRetainer.context.run {
            applicationInfo.loadLabel(packageManager).toString()
        }
    }
}
