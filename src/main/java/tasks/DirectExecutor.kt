package tasks

import java.util.concurrent.Executor

/**
 * Executor that runs each command immediately on the calling thread.
 */
internal object DirectExecutor : Executor {

    /**
     * Runs inline with no queuing, so exceptions from the runnable propagate to the caller.
     */
    override fun execute(runnable: Runnable) {
        runnable.run()
    }
}
