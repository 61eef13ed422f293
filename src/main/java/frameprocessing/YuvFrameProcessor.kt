package frameprocessing

import android.graphics.Bitmap
import t7.YuvData
import java.util.concurrent.Executor

/**
 * Processes camera frames (e.g. a visual effect) before they are shown and sent.
 */
interface YuvFrameProcessor {
    /**
     * Processes [data] on [executor] and hands the result to [onProcessed]; null means the frame
     * is to be used unprocessed.
     */
    fun process(data: YuvData, executor: Executor, onProcessed: (Bitmap?) -> Unit)

    fun dispose()
}
